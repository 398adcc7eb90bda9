/*
 * Each instance defaults to a randomId() value, which data-class equality compares.
 */
package com.pelverel.nativegiftsapp.models.app_models

import com.pelverel.nativegiftsapp.os.randomId

data class SpinnerMoreItems(val id: Long = randomId())

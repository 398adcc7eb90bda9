/*
 * Holds a single whole-number distance value used as a filter.
 */
package com.pelverel.nativegiftsapp.models.app_models

data class DistanceFilter(val distance: Int)

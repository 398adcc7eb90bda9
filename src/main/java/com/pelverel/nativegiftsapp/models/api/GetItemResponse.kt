/*
 * Pairs a nullable result with a single non-nullable Item payload.
 */
package com.pelverel.nativegiftsapp.models.api

import com.pelverel.nativegiftsapp.models.app_models.Item

data class GetItemResponse(val result: String?, val payload: Item)

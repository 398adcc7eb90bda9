/*
 * Carries a nullable result and a nullable Item list, the same shape as GetItemsResponse.
 */
package com.pelverel.nativegiftsapp.models.api

import com.pelverel.nativegiftsapp.models.app_models.Item

data class GetLikedItemsResponse(
    val result: String?,
    val payload: ArrayList<Item>?
)

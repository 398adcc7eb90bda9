/*
 * Pairs a nullable result with a nullable list of Item payloads.
 */
package com.pelverel.nativegiftsapp.models.api

import com.pelverel.nativegiftsapp.models.app_models.Item

data class GetMyItemsResponse(
    val result: String?,
    val payload: ArrayList<Item>?
)

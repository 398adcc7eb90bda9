/*
 * Carries a nullable result and a nullable list of Item payloads, so callers must handle a null
 * list.
 */
package com.pelverel.nativegiftsapp.models.api

import com.pelverel.nativegiftsapp.models.app_models.Item

data class GetItemsResponse(
    val result: String?,
    val payload: ArrayList<Item>?
)

/*
 * Pairs a nullable result with a nullable list of ItemToReview payloads.
 */
package com.pelverel.nativegiftsapp.models.api

import com.pelverel.nativegiftsapp.models.app_models.ItemToReview

data class GetMyItemsToReviewResponse(
    val result: String?,
    val payload: ArrayList<ItemToReview>?
)

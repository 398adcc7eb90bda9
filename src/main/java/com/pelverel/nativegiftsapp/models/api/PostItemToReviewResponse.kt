/*
 * Response pairing a nullable result string with an Item payload that may be null.
 */
package com.pelverel.nativegiftsapp.models.api

import com.pelverel.nativegiftsapp.models.app_models.Item

data class PostItemToReviewResponse(
        val result: String?,
        val payload: Item?)

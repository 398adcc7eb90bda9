/*
 * Request body with a title, an optional description and a City, but unlike the post variant no
 * item to update.
 */
package com.pelverel.nativegiftsapp.models.api

import com.pelverel.nativegiftsapp.models.app_models.City

data class PutItemToReviewBodyRequest(
        val title: String,
        val description: String?,
        val city: City
)

/*
 * Gson model for an approved-item push payload, holding the reviewed item.
 */
package com.pelverel.nativegiftsapp

import com.google.gson.annotations.SerializedName
import com.pelverel.nativegiftsapp.models.app_models.ItemToReview

data class ItemApprovedPayload(
        @SerializedName("item") val item: ItemToReview
)

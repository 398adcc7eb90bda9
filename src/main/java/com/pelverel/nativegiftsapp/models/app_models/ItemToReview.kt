/*
 * Models an item under review, with the same JSON keys as Item minus is_liked, plus
 * item_to_update.
 */
package com.pelverel.nativegiftsapp.models.app_models

import com.google.gson.annotations.SerializedName
import java.util.Date

/**
 * itemToUpdate nests a full Item and, as a nullable var, may be absent or replaced after decoding.
 */
data class ItemToReview(
        @SerializedName("id")
        val id: Int,

        @SerializedName("title")
        val title: String?,
        @SerializedName("description")
        val description: String?,
        @SerializedName("images")
        val images: ArrayList<String>?,
        @SerializedName("created_at")
        val createdAt: Date,

        @SerializedName("city")
        val city: City,
        @SerializedName("owner")
        val owner: User,

        @SerializedName("item_to_update")
        var itemToUpdate: Item?
)

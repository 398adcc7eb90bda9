/*
 * Models an item that Gson decodes from JSON, with each property bound to a snake_case key through
 * @SerializedName.
 */
package com.pelverel.nativegiftsapp.models.app_models

import com.google.gson.annotations.SerializedName
import java.util.Date

/**
 * isLiked is the only reassignable property here, so it can change after decoding.
 */
data class Item(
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
        @SerializedName("is_liked")
        var isLiked: Boolean?,

        @SerializedName("city")
        val city: City,
        @SerializedName("owner")
        val owner: User
)

/*
 * Maps a location JSON object with an id and optional city and country names.
 */
package com.pelverel.nativegiftsapp.models.app_models

import com.google.gson.annotations.SerializedName

data class Location(
        @SerializedName("id")
        val id: Int,
        @SerializedName("city")
        val city: String?,
        @SerializedName("country")
        val country: String?

)

package com.pelverel.nativegiftsapp.models.app_models

import com.google.gson.annotations.SerializedName

//    "country":{"id":1,"name":"United States","code":"US"}
data class Country (
    @SerializedName ("id") val id: Int,
    @SerializedName ("name") val name: String,
    @SerializedName ("code") val code: String
)

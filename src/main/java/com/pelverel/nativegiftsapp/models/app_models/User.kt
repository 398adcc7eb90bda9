package com.pelverel.nativegiftsapp.models.app_models

import com.google.gson.annotations.SerializedName

/**
 * Every field is nullable, so keys missing from the JSON become null.
 */
data class User(
    @SerializedName("id")           val id : Int?,
    @SerializedName("username")     var username : String?,
    @SerializedName("profile_image")var profileImageURL : String?,
    @SerializedName("email")        val email : String?
)

package com.pelverel.nativegiftsapp.models.app_models

import com.google.gson.annotations.SerializedName

//{"administrative_division_2":{"id":10402193,"name":"Anambra State","code":"AN"}}
data class AdministrativeDivision2 (
    @SerializedName ("id") val id: Int,
    @SerializedName ("name") val name: String,
    @SerializedName ("code") val code: String
)

package com.pelverel.nativegiftsapp.models.app_models

import com.google.gson.annotations.SerializedName

//{"administrative_division_1":{"id":10402193,"name":"Onitsha"}}
data class AdministrativeDivision1 (
    @SerializedName ("id") val id: Int,
    @SerializedName ("name") val name: String
)

/*
 * Gson model of one consent record: JSON key document_type maps to the documents_type property,
 * and consent_value is the only non-nullable field.
 */
package com.pelverel.nativegiftsapp.models.app_models

import com.google.gson.annotations.SerializedName

data class Consent (
    @SerializedName("id") val id: Int?,
    @SerializedName("user_email") val user_email: String?,
    @SerializedName("app_version") val app_version: String?,
    @SerializedName("app_platform") val app_platform: String?,
    @SerializedName("consent_form") val consent_form: String?,
    @SerializedName("document_type") val documents_type: String?,
    @SerializedName("consent_value") val consent_value: Boolean
)

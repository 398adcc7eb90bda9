/*
 * Payload holding one non-null url string, nested inside UpdateProfilePhotoResponse.
 */
package com.pelverel.nativegiftsapp.models.api

data class UpdateProfilePhotoResponsePayload(
        val url: String
)

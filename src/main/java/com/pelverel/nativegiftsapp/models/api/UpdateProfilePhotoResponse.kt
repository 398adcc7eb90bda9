/*
 * Response pairing a nullable result string with a nullable UpdateProfilePhotoResponsePayload.
 */
package com.pelverel.nativegiftsapp.models.api

data class UpdateProfilePhotoResponse(
        val result: String?,
        val payload: UpdateProfilePhotoResponsePayload?)

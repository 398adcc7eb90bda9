/*
 * Holds one nullable error string, left null when the JSON lacks it.
 */
package com.pelverel.nativegiftsapp.models.api

data class GeneralErrorResponsePayload (
    val error: String?,
)

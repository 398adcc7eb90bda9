/*
 * Nullable result plus an error payload; Gson leaves absent fields null.
 */
package com.pelverel.nativegiftsapp.models.api

data class GeneralErrorResponse (
    val result: String?,
    val payload: GeneralErrorResponsePayload?
)

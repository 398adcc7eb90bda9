/*
 * Pairs a nullable result with a nullable list of Consent payloads.
 */
package com.pelverel.nativegiftsapp.models.api

import com.pelverel.nativegiftsapp.models.app_models.Consent

data class GetMyConsentsResponse(
    val result: String?,
    val payload: ArrayList<Consent>?
)

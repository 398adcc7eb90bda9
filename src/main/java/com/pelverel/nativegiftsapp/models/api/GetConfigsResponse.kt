/*
 * Pairs a nullable result with a non-null list of ConfigResponse entries.
 */
package com.pelverel.nativegiftsapp.models.api

data class GetConfigsResponse(val result: String?, val payload: ArrayList<ConfigResponse>)

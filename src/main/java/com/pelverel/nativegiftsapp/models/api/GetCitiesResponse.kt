/*
 * Pairs a nullable result string with a nullable list of City payloads, so callers must handle a
 * null list.
 */
package com.pelverel.nativegiftsapp.models.api

import com.pelverel.nativegiftsapp.models.app_models.City

data class GetCitiesResponse(
    val result: String?,
    val payload: ArrayList<City>?
)

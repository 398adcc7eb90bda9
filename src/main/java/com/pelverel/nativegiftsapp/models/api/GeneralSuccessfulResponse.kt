/*
 * Reply type whose result and payload are both nullable strings.
 */
package com.pelverel.nativegiftsapp.models.api

data class GeneralSuccessfulResponse (
    val result: String?,
    val payload: String?
)

/*
 * Response pairing a nullable result string with a non-null User payload.
 */
package com.pelverel.nativegiftsapp.models.api

import com.pelverel.nativegiftsapp.models.app_models.User

data class GetUserResponse(
        val result: String?,
        val payload: User
)

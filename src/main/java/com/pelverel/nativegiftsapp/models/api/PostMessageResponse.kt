/*
 * Response pairing a nullable result string with a non-null Message payload.
 */
package com.pelverel.nativegiftsapp.models.api

import com.pelverel.nativegiftsapp.models.app_models.Message

data class PostMessageResponse(
        val result: String?,
        val payload: Message)

/*
 * Pairs a nullable result with a nullable list of Message payloads.
 */
package com.pelverel.nativegiftsapp.models.api

import com.pelverel.nativegiftsapp.models.app_models.Message

data class GetMessagesResponse(
    val result: String?,
    val payload: ArrayList<Message>?
)

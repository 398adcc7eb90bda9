/*
 * Response pairing a nullable result string with a list of Message objects as its payload.
 */
package com.pelverel.nativegiftsapp.models.api

import com.pelverel.nativegiftsapp.models.app_models.Message

data class GetNewReceivedMessagesResponse(
        val result: String?,
        val payload: ArrayList<Message>)

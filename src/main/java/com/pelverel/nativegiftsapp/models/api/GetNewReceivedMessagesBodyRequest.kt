/*
 * Request body holding one non-nullable Int, lastMessageIdReceived.
 */
package com.pelverel.nativegiftsapp.models.api

data class GetNewReceivedMessagesBodyRequest(
    val lastMessageIdReceived: Int
)

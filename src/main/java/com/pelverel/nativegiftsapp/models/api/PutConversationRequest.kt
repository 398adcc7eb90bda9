/*
 * Request body with one mutable last_message property holding a Message.
 */
package com.pelverel.nativegiftsapp.models.api

import com.pelverel.nativegiftsapp.models.app_models.Message

data class PutConversationRequest(
        var last_message: Message
)

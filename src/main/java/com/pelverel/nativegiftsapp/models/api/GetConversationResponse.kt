/*
 * Pairs a nullable result with a single non-nullable Conversation payload.
 */
package com.pelverel.nativegiftsapp.models.api

import com.pelverel.nativegiftsapp.models.app_models.Conversation

data class GetConversationResponse(val result: String?, val payload: Conversation)

/*
 * Pairs a nullable result with a non-null Conversation list, unlike most of the other list
 * responses here.
 */
package com.pelverel.nativegiftsapp.models.api

import com.pelverel.nativegiftsapp.models.app_models.Conversation

data class GetMyConversationsResponse(
    val result: String?,
    val payload: ArrayList<Conversation>
)

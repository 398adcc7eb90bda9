/*
 * Gson model for a chat-message push payload, read by MyFirebaseService to decide whether to show
 * a chat notification.
 */
package com.pelverel.nativegiftsapp

import com.google.gson.annotations.SerializedName
import com.pelverel.nativegiftsapp.models.app_models.Item
import com.pelverel.nativegiftsapp.models.app_models.Message
import com.pelverel.nativegiftsapp.models.app_models.User

/**
 * Each field is filled from the JSON key in its annotation, so the keys must match the sender's
 * payload exactly.
 */
data class MessageReceivedPayload(
        @SerializedName("other_partecipant") val otherPartecipant: User,
        @SerializedName("conversation_id") val conversationId: Int,
        @SerializedName("item") val item: Item,
        @SerializedName("message") val message: Message
)

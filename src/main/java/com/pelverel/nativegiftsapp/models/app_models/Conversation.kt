/*
 * Gson model of a conversation; messages has no SerializedName, so Gson matches it by its own
 * name, while last_message, createdAt and unread count stay reassignable.
 */
package com.pelverel.nativegiftsapp.models.app_models

import com.google.gson.annotations.SerializedName
import java.util.Date

data class Conversation (
    @SerializedName("id") val id: Int,
    @SerializedName("item") val item: Item,
    @SerializedName("partecipants") val partecipants: ArrayList<User>,
    @SerializedName("last_message") var last_message: Message?,
    @SerializedName("created_at") var createdAt: Date,
    @SerializedName("unread_messages") var unreadMessagesCount: Int,
    var messages: ArrayList<Message>?
)

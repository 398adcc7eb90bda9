/*
 * Models a chat message that Gson decodes from the payload, type, sender, conversation and
 * created_at keys.
 */
package com.pelverel.nativegiftsapp.models.app_models

import com.google.gson.annotations.SerializedName
import java.util.Date

data class Message(
        @SerializedName("id")
        var id: Int?, // nullable for messages created temporarly

        @Transient
        var temporaryId: Long?,

        @SerializedName("payload")
        val payload: String?,

        @SerializedName("type")
        val type: String?,

        @SerializedName("sender")
        val sender: User?,

        @SerializedName("conversation")
        val conversation: Conversation?,

        @SerializedName("created_at")
        val createdAt: Date?,

        var messageState: MessageState?
)

/*
 * Gson model for an unread-messages count push payload.
 */
package com.pelverel.nativegiftsapp

import com.google.gson.annotations.SerializedName

data class UnreadMessagesCountPayload(
        @SerializedName("unread_messages_count") val unreadMessagesCount: Int
)

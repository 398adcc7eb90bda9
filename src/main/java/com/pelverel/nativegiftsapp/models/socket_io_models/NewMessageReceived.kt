package com.pelverel.nativegiftsapp.models.socket_io_models

/**
 * Nullable, so a missing conversation id arrives as null.
 */
data class NewMessageReceived(
    val conversationID : String?
)

package com.pelverel.nativegiftsapp.os

import com.pelverel.nativegiftsapp.models.app_models.Item
import com.pelverel.nativegiftsapp.models.app_models.User

/**
 * Serialized with Gson into the chat notification's intent extra.
 */
class MessageReceivedNotificationIntentParam(
    val item : Item,
    val otherPartecipant : User
)

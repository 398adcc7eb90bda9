/*
 * Delivery states a message can take, held in Message.messageState.
 */
package com.pelverel.nativegiftsapp.models.app_models

enum class MessageState {
    SENT,
    SENDING,
    ERROR
}

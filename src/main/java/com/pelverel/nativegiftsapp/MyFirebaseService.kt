/*
 * Receives push messages, picks a handler from the "type" data field, parses the "payload" field
 * with Gson into the matching payload class and shows a notification through NotificationHelper.
 * Item approval results also send a broadcast so that running screens can react. Chat
 * notifications are skipped when the app is in the foreground and
 * StorageManager.currentlyOpenedConversation equals the message's conversation id. Any exception
 * during handling is swallowed, so a malformed message is dropped without a notification.
 */
package com.pelverel.nativegiftsapp

import android.app.ActivityManager
import android.content.Context
import android.content.Intent

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.google.gson.Gson
import com.pelverel.nativegiftsapp.os.NotificationHelper

class MyFirebaseService: FirebaseMessagingService() {

    companion object {
        /**
         * Action of the broadcast sent for both approved and refused items; it is public so
         * receivers can register for it.
         */
        val ITEM_APPROVATION_RESULT_RECEIVED = "ITEM_APPROVATION_RESULT_RECEIVED"
    }
    /**
     * Values compared against the message's "type" data field; a type matching none of them is
     * ignored.
     */
    private val MESSAGE_RECEIVED = "MESSAGE_RECEIVED"
    private val ITEM_APPROVED = "ITEM_APPROVED"
    private val ITEM_REFUSED = "ITEM_REFUSED"
    private val UNREAD_MESSAGES_COUNT = "UNREAD_MESSAGES_COUNT"
    private val THERE_ARE_NEW_ITEMS_NEAR_YOU = "THERE_ARE_NEW_ITEMS_NEAR_YOU"

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        super.onMessageReceived(remoteMessage)
        try {
            // A missing type throws here, and the catch at the end of the method turns that into a
            // silent drop.
            val type = remoteMessage.data["type"]!!
            val payload = remoteMessage.data["payload"].toString()

            if (type == MESSAGE_RECEIVED) {
                val notification = Gson().fromJson(payload, MessageReceivedPayload::class.java)
                manageMessageReceivedPayload(notification)

            } else if (type == ITEM_APPROVED) {
                // The broadcast goes out before parsing, so receivers hear of the result even if
                // parsing or the notification then fails.
                sendBroadcast(Intent(ITEM_APPROVATION_RESULT_RECEIVED))
                val notification = Gson().fromJson(payload, ItemApprovedPayload::class.java)
                manageItemApprovedPayload(notification)

            } else if (type == ITEM_REFUSED) {
                sendBroadcast(Intent(ITEM_APPROVATION_RESULT_RECEIVED))
                val notification = Gson().fromJson(payload, ItemRefusedPayload::class.java)
                manageItemRefusedPayload(notification)

            } else if (type == UNREAD_MESSAGES_COUNT) {
                val notification = Gson().fromJson(payload, UnreadMessagesCountPayload::class.java)
                manageUnreadMessagesCountPayload(notification)

            } else if (type == THERE_ARE_NEW_ITEMS_NEAR_YOU) {
                NotificationHelper(this).showThereAreNewItemsNearYouNotification()
            }

        } catch (_: Exception) {}
    }

    /**
     * Judges foreground only from the first entry of the running process list: its name must equal
     * this package, ignoring case, and its importance must be IMPORTANCE_FOREGROUND.
     */
    private fun applicationInForeground(): Boolean {
        val activityManager = getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        val runningAppProcesses = activityManager.runningAppProcesses
        return runningAppProcesses[0].processName.equals(packageName, ignoreCase = true)
                && runningAppProcesses[0].importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
    }

    /**
     * The notification is suppressed only when both conditions hold, for example when conversation
     * 12 is open and a message for 12 arrives; a message for 13 still notifies.
     */
    private fun manageMessageReceivedPayload(payload: MessageReceivedPayload) {
        if (applicationInForeground()
                && StorageManager.currentlyOpenedConversation != null
                && StorageManager.currentlyOpenedConversation == payload.conversationId) {
            return
        }

        // Only "Text" messages notify; any other message type is dropped. A null text payload
        // throws, and onMessageReceived swallows the exception.
        if (payload.message.type == "Text") {
            NotificationHelper(this).showChatNotification(
                payload.item,
                payload.otherPartecipant,
                payload.conversationId,
                payload.message.payload!!
            )
        }
    }

    private fun manageItemApprovedPayload(payload: ItemApprovedPayload) {
        NotificationHelper(this).showItemApprovedNotification(payload.item)
    }

    private fun manageItemRefusedPayload(payload: ItemRefusedPayload) {
        NotificationHelper(this).showItemRefusedNotification(payload.item)
    }

    private fun manageUnreadMessagesCountPayload(payload: UnreadMessagesCountPayload) {
        NotificationHelper(this).showUnreadMessagesCountNotification(payload.unreadMessagesCount)
    }
}

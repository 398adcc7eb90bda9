package com.pelverel.nativegiftsapp.os

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.media.AudioAttributes
import android.media.RingtoneManager
import android.os.Build

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat

import com.google.gson.Gson
import com.pelverel.nativegiftsapp.R
import com.pelverel.nativegiftsapp.models.app_models.Item
import com.pelverel.nativegiftsapp.models.app_models.ItemToReview
import com.pelverel.nativegiftsapp.models.app_models.User
import com.pelverel.nativegiftsapp.views.activities.MainActivity

/**
 * Builds and posts the app's notifications. Every show method first calls
 * createNotificationChannel so the target channel exists on API 26+.
 */
class NotificationHelper(val context: Context){

    /**
     * These ids are deleted each time channels are created, so they must never be reused for a
     * live channel.
     */
    private val CHANNEL_IDS_TO_DELETE = arrayOf("Channel_01", "Channel_02")

    /**
     * Fixed ids, also used as PendingIntent request codes. Chat notifications use the conversation
     * id instead, so a conversation with one of these ids would share its slot.
     */
    val UNREAD_MESSAGES_COUNT_NOTIFICATION_ID = 3242342
    val THERE_ARE_NEW_ITEMS_NEAR_YOU_NOTIFICATION_ID = 4145423

    /**
     * Once a channel exists, re-creating it only updates its name and description. Changing its
     * sound, vibration or importance needs a new id.
     */
    private val CHAT_NOTIFICATION_CHANNEL_ID = "Channel_03"
    private val ITEMS_REVIEW_CHANNEL_ID = "Channel_04"
    private val THERE_ARE_NEW_ITEMS_NEAR_YOU_CHANNEL_ID = "Channel_05"

    /**
     * conversationId is both the notification id and the request code. A newer message in the same
     * conversation replaces the shown notification and, through FLAG_UPDATE_CURRENT, its extras.
     */
    fun showChatNotification(item: Item, otherPartecipant: User, conversationId : Int, message : String){
        createNotificationChannel()
        val intent = Intent(context, MainActivity::class.java)
        // CLEAR_TASK only works together with NEW_TASK. The existing task is wiped and
        // MainActivity starts fresh to read the extra.
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        // MainActivity must parse this JSON back with the same class.
        intent.putExtra(MainActivity.CHAT_CONVERSATION_NOTIFICATION_PARAM, Gson().toJson(MessageReceivedNotificationIntentParam(item, otherPartecipant)))
        val pendingIntent = PendingIntent.getActivity(context, conversationId, intent, PendingIntent.FLAG_UPDATE_CURRENT) //here we use the same id to open the chat

        val notification: Notification = NotificationCompat.Builder(context, CHAT_NOTIFICATION_CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_notification)
            .setLargeIcon(BitmapFactory.decodeResource(context.resources,  R.mipmap.ic_launcher))
            .setContentTitle(item.title)
            .setContentText("${otherPartecipant.username}: $message")
            .setAutoCancel(true)
            .setContentIntent(pendingIntent)
            .setPriority(NotificationCompat.PRIORITY_MAX)
            .setVibrate(longArrayOf(500, 500, 500, 500)) // this is ignored on Android SDK >= 26
            .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)) // this is ignored on Android SDK >= 26
            .build()
        val notificationManager = NotificationManagerCompat.from(context)
        notificationManager.notify(conversationId, notification) //here we use the same id to update the chat's notification
    }

    /**
     * One shared id, so each call replaces the previous count notification. count picks the plural
     * form and is also its format argument, e.g. 1 gives the singular text.
     */
    fun showUnreadMessagesCountNotification(count: Int){

        createNotificationChannel()
        val notificationId = UNREAD_MESSAGES_COUNT_NOTIFICATION_ID
        val intent = Intent(context, MainActivity::class.java)
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        // The extra only marks the notification type, since the serialized object is always {}.
        intent.putExtra(MainActivity.UNREAD_CONVERSATIONS_COUNT_NOTIFICATION_PARAM, Gson().toJson(UnreadMessagesCountNotificationIntentParam()))
        val pendingIntent = PendingIntent.getActivity(context, notificationId, intent, PendingIntent.FLAG_UPDATE_CURRENT)
        // Posted on the chat channel, so it follows the chat channel's settings.
        val notification: Notification = NotificationCompat.Builder(context, CHAT_NOTIFICATION_CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_notification)
            .setLargeIcon(BitmapFactory.decodeResource(context.resources,  R.mipmap.ic_launcher))
            .setContentTitle(context.getString(R.string.app_name))
            .setContentText(context.resources.getQuantityString(R.plurals.unreadMessagesCountNotificationText,
                count,
                count))
            .setAutoCancel(true)
            .setContentIntent(pendingIntent)
            .setPriority(NotificationCompat.PRIORITY_MAX)
            .setVibrate(longArrayOf(500, 500, 500, 500)) // this is ignored on Android SDK >= 26
            .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)) // this is ignored on Android SDK >= 26
            .build()
        val notificationManager = NotificationManagerCompat.from(context)
        notificationManager.notify(notificationId, notification)
    }

    /**
     * Fixed id, so repeated calls replace one notification. With no extras, a tap just opens
     * MainActivity.
     */
    fun showThereAreNewItemsNearYouNotification(){
        createNotificationChannel()
        val notificationId = THERE_ARE_NEW_ITEMS_NEAR_YOU_NOTIFICATION_ID
        val intent = Intent(context, MainActivity::class.java)
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        val pendingIntent = PendingIntent.getActivity(context, notificationId, intent, PendingIntent.FLAG_UPDATE_CURRENT)
        val notification: Notification = NotificationCompat.Builder(context, THERE_ARE_NEW_ITEMS_NEAR_YOU_CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_notification)
            .setLargeIcon(BitmapFactory.decodeResource(context.resources,  R.mipmap.ic_launcher))
            .setContentTitle(context.getString(R.string.app_name))
            .setContentText(context.getString(R.string.new_items_near_you_notification_text))
            .setAutoCancel(true)
            .setContentIntent(pendingIntent)
            .setPriority(NotificationCompat.PRIORITY_MAX)
            .setVibrate(longArrayOf(500, 500, 500, 500)) // this is ignored on Android SDK >= 26
            .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)) // this is ignored on Android SDK >= 26
            .build()
        val notificationManager = NotificationManagerCompat.from(context)
        notificationManager.notify(notificationId, notification)
    }

    fun showItemApprovedNotification(itemToReview: ItemToReview){
        createNotificationChannel()
        // toInt() keeps only the low 32 bits, e.g. 4_294_967_301 ms becomes 5. Each call gets a
        // new id, so review notifications stack instead of replacing each other.
        val notificationId = System.currentTimeMillis().toInt()
        val intent = Intent(context, MainActivity::class.java)
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        // Using the id as request code gives each notification its own PendingIntent.
        val pendingIntent = PendingIntent.getActivity(context, notificationId, intent, PendingIntent.FLAG_UPDATE_CURRENT)
        val notification: Notification = NotificationCompat.Builder(context, ITEMS_REVIEW_CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_notification)
            .setLargeIcon(BitmapFactory.decodeResource(context.resources,  R.mipmap.ic_launcher))
            .setContentTitle(context.getString(R.string.notification_title_item_approved))
            .setContentText(context.getString(R.string.notification_content_item_approved, itemToReview.title))
            .setAutoCancel(true)
            .setContentIntent(pendingIntent)
            .setPriority(NotificationCompat.PRIORITY_MAX)
            .setVibrate(longArrayOf(500, 500, 500, 500)) // this is ignored on Android SDK >= 26
            .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)) // this is ignored on Android SDK >= 26
            .build()
        val notificationManager = NotificationManagerCompat.from(context)
        notificationManager.notify(notificationId, notification)
    }

    fun showItemRefusedNotification(itemToReview: ItemToReview){
        createNotificationChannel()
        // Same per-call id scheme as the approved notification.
        val notificationId = System.currentTimeMillis().toInt()
        val intent = Intent(context, MainActivity::class.java)
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        val pendingIntent = PendingIntent.getActivity(context, notificationId, intent, PendingIntent.FLAG_UPDATE_CURRENT)
        val notification: Notification = NotificationCompat.Builder(context, ITEMS_REVIEW_CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_notification)
            .setLargeIcon(BitmapFactory.decodeResource(context.resources,  R.mipmap.ic_launcher))
            .setContentTitle(context.getString(R.string.notification_title_item_refused))
            .setContentText(context.getString(R.string.notification_content_item_refused, itemToReview.title))
            .setAutoCancel(true)
            .setContentIntent(pendingIntent)
            .setPriority(NotificationCompat.PRIORITY_MAX)
            .setVibrate(longArrayOf(500, 500, 500, 500)) // this is ignored on Android SDK >= 26
            .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)) // this is ignored on Android SDK >= 26
            .build()
        val notificationManager = NotificationManagerCompat.from(context)
        notificationManager.notify(notificationId, notification)
    }

    /**
     * Expects the same conversationId that was passed to showChatNotification.
     */
    fun deleteConversationNotification(conversationId: Int){
        val notificationManager = NotificationManagerCompat.from(context)
        notificationManager.cancel(conversationId)//here we use the same id to remove the chat's notification
    }

    fun deleteUnreadMessagesCountNotification(){
        val notificationManager = NotificationManagerCompat.from(context)
        notificationManager.cancel(UNREAD_MESSAGES_COUNT_NOTIFICATION_ID)
    }

    /**
     * Removes every notification this app has posted, chat ones included.
     */
    fun deleteAllNotifications(){
        val notificationManager = NotificationManagerCompat.from(context)
        notificationManager.cancelAll()
    }

    /**
     * Does nothing below API 26, where the builder's sound and vibration apply instead. It is safe
     * to repeat before every notification.
     */
    fun createNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // All three channels share this sound and these attributes.
            val sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
            val att =  AudioAttributes.Builder().setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                .build()

            val chatNotificationChannel = NotificationChannel(CHAT_NOTIFICATION_CHANNEL_ID, context.getString(R.string.notification_channel_chat_name), NotificationManager.IMPORTANCE_HIGH)
            chatNotificationChannel.description = context.getString(R.string.notification_channel_chat_description)
            // Only the chat channel shows a launcher badge.
            chatNotificationChannel.setShowBadge(true)
            chatNotificationChannel.enableVibration(true)
            chatNotificationChannel.vibrationPattern = longArrayOf(500, 500, 500, 500)
            // The lock screen shows only a redacted version.
            chatNotificationChannel.lockscreenVisibility = Notification.VISIBILITY_PRIVATE
            chatNotificationChannel.enableLights(true)
            chatNotificationChannel.setSound(sound, att)

            val itemsReviewChannel = NotificationChannel(ITEMS_REVIEW_CHANNEL_ID, context.getString(R.string.notification_channel_items_review_name), NotificationManager.IMPORTANCE_HIGH)
            itemsReviewChannel.description = context.getString(R.string.notification_channel_items_review_description)
            itemsReviewChannel.setShowBadge(false)
            itemsReviewChannel.enableVibration(true)
            itemsReviewChannel.vibrationPattern = longArrayOf(500, 500, 500, 500)
            itemsReviewChannel.lockscreenVisibility = Notification.VISIBILITY_PRIVATE
            itemsReviewChannel.enableLights(true)
            itemsReviewChannel.setSound(sound, att)

            val thereAreNewItemsNearYouChannel = NotificationChannel(THERE_ARE_NEW_ITEMS_NEAR_YOU_CHANNEL_ID, context.getString(R.string.notification_channel_new_items_near_you), NotificationManager.IMPORTANCE_HIGH)
            thereAreNewItemsNearYouChannel.description = context.getString(R.string.notification_channel_new_items_near_you_description)
            thereAreNewItemsNearYouChannel.setShowBadge(false)
            thereAreNewItemsNearYouChannel.enableVibration(true)
            thereAreNewItemsNearYouChannel.vibrationPattern = longArrayOf(500, 500, 500, 500)
            thereAreNewItemsNearYouChannel.lockscreenVisibility = Notification.VISIBILITY_PRIVATE
            thereAreNewItemsNearYouChannel.enableLights(true)
            thereAreNewItemsNearYouChannel.setSound(sound, att)
            val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            // Each delete is wrapped so that a failure on one id stops neither the others nor the
            // creation below.
            for (channelId in CHANNEL_IDS_TO_DELETE){ //delete old channels
                try{
                    notificationManager.deleteNotificationChannel(channelId)
                }catch (ex: Exception){}
            }
            notificationManager.createNotificationChannel(chatNotificationChannel)
            notificationManager.createNotificationChannel(itemsReviewChannel)
            notificationManager.createNotificationChannel(thereAreNewItemsNearYouChannel)
        }
    }
}

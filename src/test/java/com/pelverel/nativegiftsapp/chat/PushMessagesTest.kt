/*
 * Feeds hand-built RemoteMessages straight into MyFirebaseService and checks, through
 * Robolectric's shadow NotificationManager, which notification each push type posts and under
 * which id. The relay logs each request the app makes, and that log is used to count how often the
 * user's two item lists are fetched again. The rule order puts BackendStandIn first, then Relay,
 * then App. The single test runs its pushes in sequence, so each count and id it checks builds on
 * the notifications and fetches left by the steps before it.
 */
package com.pelverel.nativegiftsapp.chat

import android.app.ActivityManager
import android.app.Notification
import android.app.NotificationManager
import com.google.firebase.messaging.RemoteMessage
import com.google.gson.Gson
import com.pelverel.nativegiftsapp.MessageReceivedPayload
import com.pelverel.nativegiftsapp.MyFirebaseService
import com.pelverel.nativegiftsapp.R
import com.pelverel.nativegiftsapp.models.app_models.Message
import com.pelverel.nativegiftsapp.testing.App
import com.pelverel.nativegiftsapp.testing.BackendStandIn
import com.pelverel.nativegiftsapp.testing.Relay
import com.pelverel.nativegiftsapp.testing.Seed
import com.pelverel.nativegiftsapp.testing.conversationId
import com.pelverel.nativegiftsapp.testing.idToken
import com.pelverel.nativegiftsapp.testing.item
import com.pelverel.nativegiftsapp.testing.logIn
import com.pelverel.nativegiftsapp.testing.openChatFromItemPage
import com.pelverel.nativegiftsapp.testing.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.Date

@RunWith(RobolectricTestRunner::class)
class PushMessagesTest {
    @get:Rule(order = 0) val backend = BackendStandIn()
    @get:Rule(order = 1) val relay = Relay()
    @get:Rule(order = 2) val app = App()

    private val context = RuntimeEnvironment.getApplication()
    /**
     * A getter rather than a stored value, so each read asks for the shadow of the current system
     * service.
     */
    private val notifications get() = shadowOf(context.getSystemService(NotificationManager::class.java))
    /**
     * Lazy, so the service is built and created only on the first push, after the rules have run.
     */
    private val service by lazy { Robolectric.buildService(MyFirebaseService::class.java).create().get() }

    /**
     * A null type leaves the "type" key out of the data map entirely; the last step uses this to
     * check that an untyped push is ignored.
     */
    private fun push(type: String?, payload: String) =
        service.onMessageReceived(RemoteMessage(if (type == null) mapOf("payload" to payload) else mapOf("type" to type, "payload" to payload)))

    private fun text(notification: Notification?) = notification!!.extras.getCharSequence(Notification.EXTRA_TEXT).toString()
    /**
     * Finds the one posted notification whose title equals the given string resource; single()
     * fails if none or more than one match.
     */
    private fun titled(title: Int) = notifications.allNotifications.single { it.extras.getCharSequence(Notification.EXTRA_TITLE) == context.getString(title) }
    /**
     * A pair of request counts, published items first and items to review second; for example, 1
     * to 1 means each list was fetched once.
     */
    private fun refetches() = relay.log.count { it.path == "/api/v2/users/myself/items" } to relay.log.count { it.path == "/api/v2/users/myself/itemstoreview" }

    @Test
    fun eachPushTypePostsItsNotificationAndReviewResultsRefetchMyItems() {
        val me = logIn(backend, context)
        val conversationId = backend.conversationId(Seed.ANNA, 1, me.id!!)
        val activity = app.start()
        val bike = backend.item(1, idToken())
        // Serialised the same way the service receives it; the sender is the item's owner, and
        // "Still yours?" is the text the assertions look for.
        val received = Gson().toJson(MessageReceivedPayload(bike.owner, conversationId, bike, Message(9, null, "Still yours?", "Text", bike.owner, null, Date(), null)))

        // Only the chat open in the foreground is kept quiet.
        activity.openChatFromItemPage(bike)
        // The chat for this very conversation is in front, so nothing is posted.
        push("MESSAGE_RECEIVED", received)
        assertEquals(0, notifications.size())
        // Rewriting the conversation id in the JSON to 99 moves the same message to another chat,
        // so this one is posted.
        push("MESSAGE_RECEIVED", received.replace("\"conversation_id\":$conversationId", "\"conversation_id\":99"))
        assertEquals(1, notifications.size())
        // Reporting the app's own process at background importance means the open chat no longer
        // counts as shown, so the original message now posts too.
        shadowOf(context.getSystemService(ActivityManager::class.java)).setProcesses(listOf(ActivityManager.RunningAppProcessInfo().apply {
            processName = context.packageName
            importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_BACKGROUND
        }))
        push("MESSAGE_RECEIVED", received)
        // Message notifications are keyed by conversation id and titled with the item's title; the
        // text is the sender's name, a colon and the message.
        assertEquals(bike.title, notifications.getNotification(conversationId).extras.getCharSequence(Notification.EXTRA_TITLE))
        assertEquals("Anna: Still yours?", text(notifications.getNotification(conversationId)))

        // Unread-count pushes share id 3242342, so the second replaces the first; the text uses
        // the singular for 1 and the plural for 3.
        push("UNREAD_MESSAGES_COUNT", "{\"unread_messages_count\":3}")
        assertEquals("You have 3 unread messages", text(notifications.getNotification(3242342)))
        push("UNREAD_MESSAGES_COUNT", "{\"unread_messages_count\":1}")
        assertEquals("You have 1 unread message", text(notifications.getNotification(3242342)))

        // By this point each list has been fetched once; each review-result push below must add
        // exactly one more fetch of both, giving 2 to 2 and then 3 to 3.
        waitUntil { refetches() == 1 to 1 }
        push("ITEM_APPROVED", "{\"item\":{\"id\":4,\"title\":\"Lampada\"}}")
        assertEquals("Your gift \"Lampada\" has been published.", text(titled(R.string.notification_title_item_approved)))
        waitUntil { refetches() == 2 to 2 }
        push("ITEM_REFUSED", "{\"item\":{\"id\":5,\"title\":\"Sedia\"}}")
        assertEquals("Your gift \"Sedia\" could not be published.", text(titled(R.string.notification_title_item_refused)))
        waitUntil { refetches() == 3 to 3 }

        // An empty payload is enough; the text comes from a string resource and is posted under id
        // 4145423.
        push("THERE_ARE_NEW_ITEMS_NEAR_YOU", "")
        assertEquals(context.getString(R.string.new_items_near_you_notification_text), text(notifications.getNotification(4145423)))

        // The count is taken just before the untyped push, so the check does not depend on how
        // many notifications earlier steps left.
        val posted = notifications.size()
        push(null, received.replace("Still yours?", "Without a type"))
        assertEquals(posted, notifications.size())
        // Besides the unchanged count, no notification carries the untyped text, so it did not
        // replace an earlier one either.
        assertNull(notifications.allNotifications.firstOrNull { text(it).contains("Without a type") })
    }
}

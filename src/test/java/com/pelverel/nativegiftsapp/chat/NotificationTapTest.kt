/*
 * Feeds FirebaseMessaging data messages straight into MyFirebaseService, then launches the
 * activity from the intent saved in the notification the service posts. An unread-count
 * notification must open the chat tab. A message notification must open its chat on top of that
 * tab, and its own notification must be gone once that chat is shown. Back from the chat returns
 * to the tab and ends with the count notification gone, and a second back reaches explore.
 */
package com.pelverel.nativegiftsapp.chat

import android.app.NotificationManager
import android.widget.TextView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.firebase.messaging.RemoteMessage
import com.google.gson.Gson
import com.pelverel.nativegiftsapp.MessageReceivedPayload
import com.pelverel.nativegiftsapp.MyFirebaseService
import com.pelverel.nativegiftsapp.R
import com.pelverel.nativegiftsapp.models.app_models.Message
import com.pelverel.nativegiftsapp.testing.App
import com.pelverel.nativegiftsapp.testing.BackendStandIn
import com.pelverel.nativegiftsapp.testing.Seed
import com.pelverel.nativegiftsapp.testing.conversationId
import com.pelverel.nativegiftsapp.testing.currentFragment
import com.pelverel.nativegiftsapp.testing.idToken
import com.pelverel.nativegiftsapp.testing.item
import com.pelverel.nativegiftsapp.testing.logIn
import com.pelverel.nativegiftsapp.testing.messageKinds
import com.pelverel.nativegiftsapp.testing.post
import com.pelverel.nativegiftsapp.testing.toolbarBack
import com.pelverel.nativegiftsapp.testing.waitUntil
import com.pelverel.nativegiftsapp.views.fragments.ChatConversationsFragment
import com.pelverel.nativegiftsapp.views.fragments.ExploreFragment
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
class NotificationTapTest {
    @get:Rule(order = 0) val backend = BackendStandIn()
    @get:Rule(order = 1) val app = App()

    private val context = RuntimeEnvironment.getApplication()
    /**
     * A getter, so each read returns the shadow of the NotificationManager at that moment.
     */
    private val notifications get() = shadowOf(context.getSystemService(NotificationManager::class.java))
    /**
     * Lazy, so the service is built on first use inside the test body rather than when the test
     * instance is constructed.
     */
    private val service by lazy { Robolectric.buildService(MyFirebaseService::class.java).create().get() }

    /**
     * Takes the saved intent wrapped by the posted notification's content intent and starts the
     * activity with it, so the launch follows the notification's own route.
     */
    private fun tap(notificationId: Int) = app.start(shadowOf(notifications.getNotification(notificationId).contentIntent).savedIntent)

    @Test
    fun theChatNotificationOpensItsChatThroughTheChatTabAndTheCountOneOpensTheChatTab() {
        val me = logIn(backend, context)
        val conversationId = backend.conversationId(Seed.ANNA, 1, me.id!!)
        backend.post(Seed.ANNA.token, conversationId, "Still yours?")
        val bike = backend.item(1, idToken())

        // The count payload is a JSON string inside the data map. Its notification is then found
        // under id 3242342, the same id that is checked as cleared at the end.
        service.onMessageReceived(RemoteMessage(mapOf("type" to "UNREAD_MESSAGES_COUNT", "payload" to "{\"unread_messages_count\":1}")))
        val fromCount = tap(3242342)
        waitUntil { currentFragment(fromCount) is ChatConversationsFragment }
        assertEquals(R.id.chatConversationsFragment, fromCount.findViewById<BottomNavigationView>(R.id.nav_view)!!.selectedItemId)

        // The payload is serialised with Gson into the data map. The notification is then found
        // under the conversation id, and tap uses that id.
        val payload = MessageReceivedPayload(bike.owner, conversationId, bike, Message(1, null, "Still yours?", "Text", bike.owner, null, Date(), null))
        service.onMessageReceived(RemoteMessage(mapOf("type" to "MESSAGE_RECEIVED", "payload" to Gson().toJson(payload))))
        val fromChat = tap(conversationId)
        waitUntil { fromChat.messageKinds() == listOf("received") }
        assertEquals("Anna", fromChat.findViewById<TextView>(R.id.usernameTextView)!!.text.toString())
        // Opening the chat removes its notification.
        assertNull(notifications.getNotification(conversationId))
        fromChat.toolbarBack()
        waitUntil { currentFragment(fromChat) is ChatConversationsFragment }
        waitUntil { notifications.getNotification(3242342) == null }
        // The second back leaves the chat tab for explore, which shows that the chat was opened on
        // top of the tab.
        fromChat.onBackPressed()
        waitUntil { currentFragment(fromChat) is ExploreFragment }
    }
}

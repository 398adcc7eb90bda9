/*
 * Follows one chat with Anna about item 1. A send fails and is retried by tapping its error
 * bubble. Anna then deletes the item, and a second send reloads the chat with the item marked
 * deleted, so neither the conversation row nor the chat can be used to write any more.
 * messageKinds gives the kinds of the chat's bubbles in order and is the main check throughout.
 */
package com.pelverel.nativegiftsapp.chat

import android.view.View
import android.widget.TextView
import com.pelverel.nativegiftsapp.R
import com.pelverel.nativegiftsapp.testing.App
import com.pelverel.nativegiftsapp.testing.BackendStandIn
import com.pelverel.nativegiftsapp.testing.Relay
import com.pelverel.nativegiftsapp.testing.Seed
import com.pelverel.nativegiftsapp.testing.conversationId
import com.pelverel.nativegiftsapp.testing.conversations
import com.pelverel.nativegiftsapp.testing.logIn
import com.pelverel.nativegiftsapp.testing.messageKinds
import com.pelverel.nativegiftsapp.testing.post
import com.pelverel.nativegiftsapp.testing.rows
import com.pelverel.nativegiftsapp.testing.send
import com.pelverel.nativegiftsapp.testing.tap
import com.pelverel.nativegiftsapp.testing.text
import com.pelverel.nativegiftsapp.testing.toolbarBack
import com.pelverel.nativegiftsapp.testing.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class FailedSendTest {
    @get:Rule(order = 0) val backend = BackendStandIn()
    @get:Rule(order = 1) val relay = Relay()
    @get:Rule(order = 2) val app = App()

    @Test
    fun aFailedSendIsRetriedByTapAndASendAboutADeletedItemReloadsTheChat() {
        val me = logIn(backend, RuntimeEnvironment.getApplication())
        val conversationId = backend.conversationId(Seed.ANNA, 1, me.id!!)
        backend.post(Seed.ANNA.token, conversationId, "The bike is yours if you want it")
        val activity = app.start()
        activity.tap(R.id.chatConversationsFragment)
        waitUntil { activity.rows(R.id.conversationsRecyclerView).size == 1 }
        activity.rows(R.id.conversationsRecyclerView)[0].performClick()
        // Opening the only conversation shows Anna's one received message.
        waitUntil { activity.messageKinds() == listOf("received") }

        // With failMessagePosts set to 1, the next send ends as an error bubble carrying the
        // failure footer.
        relay.failMessagePosts = 1
        activity.send("Yes please")
        waitUntil { activity.messageKinds() == listOf("received", "error") }
        val failed = activity.rows(R.id.messagesRecyclerView)[1]
        assertEquals(activity.getString(R.string.sending_message_failed), failed.text(R.id.footerTextView))
        // Tapping the failed bubble's background resends it. The bubble turns to sent, and the
        // backend's last message in the conversation is that text.
        failed.findViewById<View>(R.id.backgroundLayout).performClick()
        waitUntil { activity.messageKinds() == listOf("received", "sent") }
        assertEquals("Yes please", backend.conversations(Seed.ANNA.token).single().last_message!!.payload)

        // Anna deletes item 1, the chat's item, before the next send.
        backend.call("DELETE", "api/v1/items/1", token = Seed.ANNA.token)
        activity.send("When can I pick it up?")
        waitUntil { activity.findViewById<View>(R.id.deletedStatusView)!!.visibility == View.VISIBLE }
        // The chat shows the deleted status, and the reply is not added: the kinds stay received,
        // sent.
        waitUntil { activity.messageKinds() == listOf("received", "sent") }
        activity.toolbarBack()
        // Back in the list, the conversation's item name becomes the deleted label.
        waitUntil { activity.rows(R.id.conversationsRecyclerView).firstOrNull()?.text(R.id.itemNameTextView) == activity.getString(R.string.item_deleted) }

        activity.rows(R.id.conversationsRecyclerView)[0].performClick()
        waitUntil { activity.messageKinds() == listOf("received", "sent") }
        assertEquals(activity.getString(R.string.item_deleted), activity.findViewById<TextView>(R.id.itemNameTextView)!!.text.toString())
        // Tapping the message field opens a dialog saying that messages cannot be sent for a
        // deleted item.
        activity.tap(R.id.messageEditText)
        val dialog = ShadowDialog.getLatestDialog()
        assertEquals(activity.getString(R.string.can_not_send_message_item_deleted), dialog.findViewById<TextView>(android.R.id.message).text.toString())
    }
}

/*
 * Sends a chat message from the screen opened on an item page and follows it from the sending
 * state to the sent state. The relay holds the request so the sending state can be seen. It then
 * checks the conversation's row in the chat tab. Blank input is tried first, so the later checks
 * on a single message also show that the blank added none.
 */
package com.pelverel.nativegiftsapp.chat

import android.widget.TextView
import com.pelverel.nativegiftsapp.R
import com.pelverel.nativegiftsapp.models.app_models.MessageState
import com.pelverel.nativegiftsapp.testing.App
import com.pelverel.nativegiftsapp.testing.BackendStandIn
import com.pelverel.nativegiftsapp.testing.Relay
import com.pelverel.nativegiftsapp.testing.Seed
import com.pelverel.nativegiftsapp.testing.conversation
import com.pelverel.nativegiftsapp.testing.conversations
import com.pelverel.nativegiftsapp.testing.idToken
import com.pelverel.nativegiftsapp.testing.item
import com.pelverel.nativegiftsapp.testing.logIn
import com.pelverel.nativegiftsapp.testing.messageKinds
import com.pelverel.nativegiftsapp.testing.openChatFromItemPage
import com.pelverel.nativegiftsapp.testing.rows
import com.pelverel.nativegiftsapp.testing.send
import com.pelverel.nativegiftsapp.testing.tap
import com.pelverel.nativegiftsapp.testing.text
import com.pelverel.nativegiftsapp.testing.toolbarBack
import com.pelverel.nativegiftsapp.testing.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.util.concurrent.CountDownLatch

@RunWith(RobolectricTestRunner::class)
class SendMessageTest {
    @get:Rule(order = 0) val backend = BackendStandIn()
    @get:Rule(order = 1) val relay = Relay()
    @get:Rule(order = 2) val app = App()

    @Test
    fun aSentMessageShowsSendingThenSentAndLeadsItsConversationInTheChatTab() {
        logIn(backend, RuntimeEnvironment.getApplication())
        val activity = app.start()
        val bike = backend.item(1, idToken())
        activity.openChatFromItemPage(bike)
        val conversationId = backend.conversations(Seed.ANNA.token).single().id

        // Whitespace-only text clears the field but adds no message.
        activity.send("   ")
        assertEquals("", activity.findViewById<TextView>(R.id.messageEditText)!!.text.toString())
        assertEquals(emptyList<String>(), activity.messageKinds())

        // The latch makes the relay hold the send request until it is counted down, so the message
        // stays in sending with no id.
        relay.hold = CountDownLatch(1)
        activity.send("Is it still available?")
        waitUntil { activity.messageKinds() == listOf("sending") }
        assertNull(activity.conversation(conversationId)!!.messages!!.single().id)
        // Releasing the request lets the backend answer; the message then takes the id the backend
        // gave it, which must match the conversation's last message.
        relay.hold!!.countDown()
        waitUntil { activity.messageKinds() == listOf("sent") }
        val sent = activity.conversation(conversationId)!!.messages!!.single()
        assertEquals(MessageState.SENT, sent.messageState)
        assertEquals(backend.conversations(Seed.ANNA.token).single().last_message!!.id, sent.id)

        activity.toolbarBack()
        activity.tap(R.id.chatConversationsFragment)
        // Waits for the list to load its one row.
        waitUntil { activity.rows(R.id.conversationsRecyclerView).size == 1 }
        val row = activity.rows(R.id.conversationsRecyclerView).single()
        assertEquals("Is it still available?", row.text(R.id.textMessageNameTextView))
        // The row names the other participant, Anna, and shows the item's title.
        assertEquals("Anna", row.text(R.id.usernameTextView))
        assertEquals(bike.title, row.text(R.id.itemNameTextView))
    }
}

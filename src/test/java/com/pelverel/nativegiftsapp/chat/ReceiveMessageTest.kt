/*
 * Follows messages from the item's owner, posted straight to the backend, into the open chat and
 * then into the chat tab's conversation row. It also checks that the backend's unread count falls
 * to zero when the chat is left. The conversation exists only after the chat is opened from the
 * item page, and the wait for the socket comes before the first post so that the message reaches
 * the screen over it. Each step starts from the screen the step before left open.
 */
package com.pelverel.nativegiftsapp.chat

import android.view.View
import com.pelverel.nativegiftsapp.R
import com.pelverel.nativegiftsapp.testing.App
import com.pelverel.nativegiftsapp.testing.BackendStandIn
import com.pelverel.nativegiftsapp.testing.Seed
import com.pelverel.nativegiftsapp.testing.conversations
import com.pelverel.nativegiftsapp.testing.idToken
import com.pelverel.nativegiftsapp.testing.item
import com.pelverel.nativegiftsapp.testing.logIn
import com.pelverel.nativegiftsapp.testing.messageKinds
import com.pelverel.nativegiftsapp.testing.openChatFromItemPage
import com.pelverel.nativegiftsapp.testing.post
import com.pelverel.nativegiftsapp.testing.rows
import com.pelverel.nativegiftsapp.testing.socketConnected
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

@RunWith(RobolectricTestRunner::class)
class ReceiveMessageTest {
    @get:Rule(order = 0) val backend = BackendStandIn()
    @get:Rule(order = 1) val app = App()

    @Test
    fun theOwnersMessagesReachTheOpenChatAndTheChatTabCountsThemUntilRead() {
        logIn(backend, RuntimeEnvironment.getApplication())
        val activity = app.start()
        activity.openChatFromItemPage(backend.item(1, idToken()))
        // Opening the chat from the item page created the conversation, so the owner's list holds
        // exactly one.
        val conversationId = backend.conversations(Seed.ANNA.token).single().id
        waitUntil { activity.socketConnected() }

        backend.post(Seed.ANNA.token, conversationId, "Yes, it is")
        // The open chat shows exactly one row, and it is of the received kind.
        waitUntil { activity.messageKinds() == listOf("received") }
        assertEquals("Yes, it is", activity.rows(R.id.messagesRecyclerView).single().text(R.id.messageTextView))
        // While the chat is still open the backend counts the message as unread; leaving the chat
        // marks it read.
        assertEquals(1, backend.conversations(idToken()).single().unreadMessagesCount)
        activity.toolbarBack()
        waitUntil { backend.conversations(idToken()).single().unreadMessagesCount == 0 }

        activity.tap(R.id.chatConversationsFragment)
        backend.post(Seed.ANNA.token, conversationId, "When can you come?")
        // The row shows its messages-count layout only while the conversation has unread messages;
        // waiting on it also covers the list loading.
        waitUntil { activity.rows(R.id.conversationsRecyclerView).singleOrNull()?.findViewById<View>(R.id.withMessagesRightLayout)?.visibility == View.VISIBLE }
        val row = activity.rows(R.id.conversationsRecyclerView).single()
        assertEquals("1", row.text(R.id.rightLayoutWithMessagesMessagesCountTextView))
        assertEquals("When can you come?", row.text(R.id.textMessageNameTextView))

        row.performClick()
        // Opening the conversation from its row shows both messages, each of the received kind.
        waitUntil { activity.messageKinds() == listOf("received", "received") }
        val (first, second) = activity.rows(R.id.messagesRecyclerView)
        // Both messages fall on the same day, so only the first row shows the day header.
        assertEquals(View.VISIBLE, first.findViewById<View>(R.id.dayTextViewLayout).visibility)
        assertEquals(View.GONE, second.findViewById<View>(R.id.dayTextViewLayout).visibility)
        activity.toolbarBack()
        waitUntil { backend.conversations(idToken()).single().unreadMessagesCount == 0 }
        // Once the message is read, the row switches to its no-messages layout.
        waitUntil { activity.rows(R.id.conversationsRecyclerView).singleOrNull()?.findViewById<View>(R.id.withNoMessagesRightLayout)?.visibility == View.VISIBLE }
    }
}

package com.pelverel.nativegiftsapp.chat

import android.view.View
import androidx.appcompat.app.AlertDialog
import com.pelverel.nativegiftsapp.R
import com.pelverel.nativegiftsapp.testing.App
import com.pelverel.nativegiftsapp.testing.BackendStandIn
import com.pelverel.nativegiftsapp.testing.Seed
import com.pelverel.nativegiftsapp.testing.conversationId
import com.pelverel.nativegiftsapp.testing.conversations
import com.pelverel.nativegiftsapp.testing.idToken
import com.pelverel.nativegiftsapp.testing.logIn
import com.pelverel.nativegiftsapp.testing.post
import com.pelverel.nativegiftsapp.testing.pullToRefresh
import com.pelverel.nativegiftsapp.testing.rows
import com.pelverel.nativegiftsapp.testing.tap
import com.pelverel.nativegiftsapp.testing.text
import com.pelverel.nativegiftsapp.testing.waitUntil
import com.pelverel.nativegiftsapp.views.activities.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class ChatTabTest {
    @get:Rule(order = 0) val backend = BackendStandIn()
    @get:Rule(order = 1) val app = App()

    /**
     * Reads one text view from every row of the conversations list, top to bottom.
     */
    private fun MainActivity.column(id: Int) = rows(R.id.conversationsRecyclerView).map { it.text(id) }

    /**
     * Long-presses a row and clicks entry 0 of the dialog's list; the waits that follow expect
     * this to remove the row.
     */
    private fun MainActivity.deleteRow(position: Int) {
        rows(R.id.conversationsRecyclerView)[position].performLongClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).listView.performItemClick(null, 0, 0)
    }

    @Test
    fun theChatTabListsConversationsNewestFirstWithUnreadCountsRefreshesAndDeletes() {
        val me = logIn(backend, RuntimeEnvironment.getApplication())
        val withAnna = backend.conversationId(Seed.ANNA, 1, me.id!!)
        // Anna sends twelve messages, which the list shows as "9+".
        repeat(12) { backend.post(Seed.ANNA.token, withAnna, "Message $it") }
        // The pause makes Bruno's message later than all of Anna's, so Bruno comes first.
        Thread.sleep(10)
        val withBruno = backend.conversationId(Seed.BRUNO, 2, me.id!!)
        backend.post(Seed.BRUNO.token, withBruno, "Hello")
        val withCarla = backend.conversationId(Seed.CARLA, 3, me.id!!) // no messages: not shown

        val activity = app.start()
        activity.tap(R.id.chatConversationsFragment)
        waitUntil { activity.rows(R.id.conversationsRecyclerView).size == 2 }
        assertEquals(listOf("Bruno", "Anna"), activity.column(R.id.usernameTextView))
        // Worked counts: Bruno has 1 unread, shown as "1"; Anna has 12, shown as "9+".
        assertEquals(listOf("1", "9+"), activity.column(R.id.rightLayoutWithMessagesMessagesCountTextView))

        // Written from elsewhere: the backend tells no one, so only a refresh shows it.
        backend.post(idToken(), withAnna, "I am on my way")
        activity.pullToRefresh()
        // The new message moves Anna above Bruno, and her row shows that message as its preview.
        waitUntil { activity.column(R.id.usernameTextView) == listOf("Anna", "Bruno") }
        assertEquals("I am on my way", activity.column(R.id.textMessageNameTextView)[0])

        activity.deleteRow(0)
        waitUntil { activity.column(R.id.usernameTextView) == listOf("Bruno") }
        // The backend still lists Carla's conversation, so the delete removed only Anna's.
        waitUntil { backend.conversations(idToken()).map { it.id } == listOf(withBruno, withCarla) }
        activity.deleteRow(0)
        // With the last shown row deleted, the empty layout appears even though Carla's
        // conversation remains on the backend.
        waitUntil { activity.findViewById<View>(R.id.noConversationsLayout)!!.visibility == View.VISIBLE }
        waitUntil { backend.conversations(idToken()).map { it.id } == listOf(withCarla) }
    }
}

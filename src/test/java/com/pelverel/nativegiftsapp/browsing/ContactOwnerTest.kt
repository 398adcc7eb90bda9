/*
 * Tests of the item page's contact-owner button and of its logged-out login prompts. The backend
 * rule has order 0 and Relay has order 1, so the backend rule wraps Relay: it is set up before it
 * and torn down after it. Each test launches explore and opens the same item. Logged-in tests
 * first call logIn, and the relay lets a test hold or check backend requests.
 */
package com.pelverel.nativegiftsapp.browsing

import android.content.DialogInterface
import android.view.View
import android.widget.TextView
import com.pelverel.nativegiftsapp.R
import com.pelverel.nativegiftsapp.StorageManager
import com.pelverel.nativegiftsapp.testing.BackendStandIn
import com.pelverel.nativegiftsapp.testing.Relay
import com.pelverel.nativegiftsapp.testing.dialogButton
import com.pelverel.nativegiftsapp.testing.dialogMessage
import com.pelverel.nativegiftsapp.testing.itemPage
import com.pelverel.nativegiftsapp.testing.launchExplore
import com.pelverel.nativegiftsapp.testing.logIn
import com.pelverel.nativegiftsapp.testing.navController
import com.pelverel.nativegiftsapp.testing.openItem
import com.pelverel.nativegiftsapp.testing.settle
import com.pelverel.nativegiftsapp.testing.tab
import com.pelverel.nativegiftsapp.testing.tapHeart
import com.pelverel.nativegiftsapp.testing.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.util.concurrent.CountDownLatch

@RunWith(RobolectricTestRunner::class)
class ContactOwnerTest {
    @get:Rule(order = 0) val backend = BackendStandIn()
    @get:Rule(order = 1) val relay = Relay()

    private fun contactOwner(page: View) {
        page.findViewById<View>(R.id.contactOwnerButton).performClick()
        // The short settle lets the click's dialog or navigation happen before the test asserts.
        settle(100)
    }

    @Test
    fun contactingTheOwnerOfYourOwnItemSaysItIsYours() {
        val context = RuntimeEnvironment.getApplication()
        // Stored as Anna (user 1), the owner of "Monitor 22 pollici"
        StorageManager.saveUser(context, logIn(backend, context).copy(id = 1))
        val activity = launchExplore()
        openItem(activity, "Monitor 22 pollici")
        contactOwner(itemPage(activity))
        assertEquals(activity.getString(R.string.this_object_is_yours_dialog_text), dialogMessage())
        // For one's own item, only the dialog appears and navigation stays on the item page.
        assertEquals(R.id.itemFragment, navController(activity).currentDestination?.id)
    }

    @Test
    fun contactingTheOwnerOpensTheChatWithTheOwnerAboutTheItem() {
        logIn(backend, RuntimeEnvironment.getApplication())
        val activity = launchExplore()
        openItem(activity, "Monitor 22 pollici")
        contactOwner(itemPage(activity))
        // A visible chat header means the conversation has loaded. The header must then name the
        // owner and the item.
        waitUntil { activity.findViewById<View>(R.id.chat_top_view)?.visibility == View.VISIBLE }
        assertEquals(R.id.chatFragment, navController(activity).currentDestination?.id)
        assertEquals("Anna", activity.findViewById<TextView>(R.id.usernameTextView)!!.text.toString())
        assertEquals("Monitor 22 pollici", activity.findViewById<TextView>(R.id.itemNameTextView)!!.text.toString())
    }

    @Test
    fun aChatLeftBeforeItLoadsLeavesNoSpinnerOnTheChatTab() {
        logIn(backend, RuntimeEnvironment.getApplication())
        val activity = launchExplore()
        openItem(activity, "Monitor 22 pollici")
        // The conversations request is held on a latch of one, so the chat cannot finish loading
        // until back has been pressed.
        relay.held += "GET /api/v2/chat/conversations"
        relay.hold = CountDownLatch(1)
        contactOwner(itemPage(activity))
        activity.onBackPressed()
        waitUntil { navController(activity).currentDestination?.id == R.id.itemFragment }
        // Releasing the latch lets the held request complete after the chat is gone. The wait
        // confirms that the request reached the relay.
        relay.hold!!.countDown()
        waitUntil { relay.called("GET /api/v2/chat/conversations") }
        tab(activity, R.id.chatConversationsFragment)
        waitUntil { navController(activity).currentDestination?.id == R.id.chatConversationsFragment && activity.findViewById<View>(R.id.conversationsRecyclerView) != null }
        // The extra settle gives any late result of the abandoned request time to land. The chat
        // tab's spinner must still be gone.
        settle(300)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.spinnerLayout)!!.visibility)
    }

    @Test
    fun loggedOutTheItemPageAsksToLogInToSaveOrChatAndItsLoginOpensTheLoginScreen() {
        val activity = launchExplore()
        openItem(activity, "Monitor 22 pollici")
        // A logged-out heart tap asks to log in. Negative dismisses the prompt and stays on the
        // item page.
        tapHeart(itemPage(activity))
        assertEquals(activity.getString(R.string.login_required_to_save_items), dialogMessage())
        dialogButton(DialogInterface.BUTTON_NEGATIVE)
        assertEquals(R.id.itemFragment, navController(activity).currentDestination?.id)

        contactOwner(itemPage(activity))
        assertEquals(activity.getString(R.string.login_required_to_chat_with_owner), dialogMessage())
        // Positive on the chat prompt goes to login. The wait also needs the email button, which
        // shows the login screen was built.
        dialogButton(DialogInterface.BUTTON_POSITIVE)
        waitUntil { navController(activity).currentDestination?.id == R.id.loginFragment && activity.findViewById<View>(R.id.loginWithEmailButton) != null }
    }
}

/*
 * Checks the item page reached from a chat's action bar in four cases. The page loads the item
 * with its photos and owner, and a like there reaches the backend, the explore view model and the
 * saved view model. A like the backend refuses, or an item that fails to load, ends in the general
 * error dialog. A like that fails after the user has returned to the chat leaves the chat on
 * screen. Each test logs in, starts the activity through the App rule, opens the chat for item 13
 * with openChatFromItemPage and then taps the action-bar item.
 */
package com.pelverel.nativegiftsapp.chat

import android.view.View
import android.widget.ImageButton
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import androidx.viewpager2.widget.ViewPager2
import com.pelverel.nativegiftsapp.R
import com.pelverel.nativegiftsapp.models.app_models.Item
import com.pelverel.nativegiftsapp.testing.App
import com.pelverel.nativegiftsapp.testing.BackendStandIn
import com.pelverel.nativegiftsapp.testing.Relay
import com.pelverel.nativegiftsapp.testing.Seed
import com.pelverel.nativegiftsapp.testing.currentFragment
import com.pelverel.nativegiftsapp.testing.idToken
import com.pelverel.nativegiftsapp.testing.item
import com.pelverel.nativegiftsapp.testing.logIn
import com.pelverel.nativegiftsapp.testing.openChatFromItemPage
import com.pelverel.nativegiftsapp.testing.settle
import com.pelverel.nativegiftsapp.testing.tap
import com.pelverel.nativegiftsapp.testing.waitUntil
import com.pelverel.nativegiftsapp.viewmodels.ExploreViewModel
import com.pelverel.nativegiftsapp.viewmodels.SavedItemsViewModel
import com.pelverel.nativegiftsapp.views.activities.MainActivity
import com.pelverel.nativegiftsapp.views.fragments.ChatFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.util.concurrent.CountDownLatch

@RunWith(RobolectricTestRunner::class)
class ChatItemTest {
    @get:Rule(order = 0) val backend = BackendStandIn()
    @get:Rule(order = 1) val relay = Relay()
    @get:Rule(order = 2) val app = App()

    /**
     * text reads a TextView by id. likeIcon returns the resource the like button's drawable was
     * created from. explorePlants picks item 13 out of the explore view model's entries, checking
     * each entry's type because the list is filtered with an Item type check.
     */
    private fun MainActivity.text(id: Int) = findViewById<TextView>(id)!!.text.toString()
    private fun MainActivity.likeIcon() = shadowOf(findViewById<ImageButton>(R.id.likeImageButton)!!.drawable).createdFromResId
    private fun MainActivity.explorePlants() = ViewModelProvider(this).get(ExploreViewModel::class.java).items.value?.firstOrNull { it is Item && it.id == 13 } as Item?

    @Test
    fun theItemOfAChatShowsItsPageWithPhotosAndCanBeLikedThere() {
        logIn(backend, RuntimeEnvironment.getApplication())
        val activity = app.start()
        // Waits for explore to hold item 13 unliked, so that the later check on its isLiked starts
        // from a known value.
        waitUntil { activity.explorePlants()?.isLiked == false }
        // Item 13 as the backend returns it for this user supplies the expected title and
        // description.
        val plants = backend.item(13, idToken())
        activity.openChatFromItemPage(plants)

        activity.tap(R.id.itemInActionbar)
        waitUntil { activity.findViewById<View>(R.id.contentLayout)?.visibility == View.VISIBLE }
        assertEquals(plants.title, activity.text(R.id.titleTextView))
        assertEquals(plants.description, activity.text(R.id.descriptionTextView))
        assertEquals("Carla", activity.text(R.id.ownerUsernameTextView))
        assertTrue(activity.text(R.id.locationAndTimeTextView).startsWith("Monza - "))
        // The pager has two pages, and the tab indicator is shown for them.
        assertEquals(2, activity.findViewById<ViewPager2>(R.id.pager)!!.adapter!!.itemCount)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.tabLayout)!!.visibility)
        assertEquals(R.drawable.is_not_favorite_icon, activity.likeIcon())

        activity.tap(R.id.likeImageButton)
        // Waits on the backend's state first. The icon, the explore entry and the saved list are
        // then checked, so a single like on this page must update all of them.
        waitUntil { backend.item(13, idToken()).isLiked == true }
        assertEquals(R.drawable.is_favorite_icon, activity.likeIcon())
        assertEquals(true, activity.explorePlants()!!.isLiked)
        waitUntil { ViewModelProvider(activity).get(SavedItemsViewModel::class.java).items.value!!.any { it.id == 13 } }
        // A second tap unlikes, and both the backend and the icon follow.
        activity.tap(R.id.likeImageButton)
        waitUntil { backend.item(13, idToken()).isLiked == false }
        assertEquals(R.drawable.is_not_favorite_icon, activity.likeIcon())

        activity.tap(R.id.backToChatButton)
        // The back button returns to the chat fragment.
        waitUntil { currentFragment(activity) is ChatFragment }
    }

    @Test
    fun aLikeTheBackendRefusesIsTakenBackWithAnError() {
        logIn(backend, RuntimeEnvironment.getApplication())
        val activity = app.start()
        waitUntil { activity.explorePlants() != null }
        activity.openChatFromItemPage(backend.item(13, idToken()))
        activity.tap(R.id.itemInActionbar)
        waitUntil { activity.findViewById<View>(R.id.contentLayout)?.visibility == View.VISIBLE }

        // The item's owner deletes item 13 after the page has loaded, so the like the tap sends is
        // refused while the page still shows the item.
        backend.call("DELETE", "api/v1/items/13", token = Seed.CARLA.token)
        activity.tap(R.id.likeImageButton)
        waitUntil { ShadowDialog.getLatestDialog()?.isShowing == true }
        assertEquals(activity.getString(R.string.general_error), ShadowDialog.getLatestDialog().findViewById<TextView>(android.R.id.message).text.toString())
        // After the error, the heart is back to not liked.
        assertEquals(R.drawable.is_not_favorite_icon, activity.likeIcon())
    }

    @Test
    fun anItemThatFailsToLoadEndsTheSpinnerWithAnError() {
        logIn(backend, RuntimeEnvironment.getApplication())
        val activity = app.start()
        waitUntil { activity.explorePlants() != null }
        activity.openChatFromItemPage(backend.item(13, idToken()))
        // The failure is added after the chat is open but before the tap, so only the page's item
        // load fails.
        relay.failing += "GET /api/v2/items/13"
        activity.tap(R.id.itemInActionbar)
        waitUntil { ShadowDialog.getLatestDialog()?.isShowing == true }
        assertEquals(activity.getString(R.string.general_error), ShadowDialog.getLatestDialog().findViewById<TextView>(android.R.id.message).text.toString())
        // The spinner layout is gone, so the error did not leave the page showing as loading.
        assertEquals(View.GONE, activity.findViewById<View>(R.id.spinnerLayout)!!.visibility)
    }

    @Test
    fun aLikeThatFailsAfterThePageIsLeftLeavesTheChatShown() {
        logIn(backend, RuntimeEnvironment.getApplication())
        val activity = app.start()
        waitUntil { activity.explorePlants()?.isLiked == false }
        activity.openChatFromItemPage(backend.item(13, idToken()))
        activity.tap(R.id.itemInActionbar)
        waitUntil { activity.findViewById<View>(R.id.contentLayout)?.visibility == View.VISIBLE }

        // The like request is both held and failing. The tap starts it, the back tap leaves the
        // page, and only then is it released so that it fails.
        val like = "POST /api/v1/items/13/methodName=addLike"
        relay.held += like
        relay.failing += like
        relay.hold = CountDownLatch(1)
        activity.tap(R.id.likeImageButton)
        activity.tap(R.id.backToChatButton)
        waitUntil { currentFragment(activity) is ChatFragment }
        relay.hold!!.countDown()
        // Confirms that the failing request went out before the settle.
        waitUntil { relay.called(like) }
        settle(300)
        // The late failure does not move away from the chat, and the backend still has the item
        // unliked.
        assertTrue(currentFragment(activity) is ChatFragment)
        assertEquals(false, backend.item(13, idToken()).isLiked)
    }
}

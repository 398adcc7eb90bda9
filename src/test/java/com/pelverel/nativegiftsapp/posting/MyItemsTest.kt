/*
 * Checks the my-items pager with its published and in-review tabs: which tab it opens on,
 * pull-to-refresh, review results that arrive by broadcast, the details screens for both kinds of
 * item, and deleting an item with or without its conversations. Items and messages are created by
 * calling the backend directly, either as the app's user through idToken() or as the seeded user
 * Bruno through his own token. The app is then made to reload. Most checks read both the screen
 * and the backend, so a screen that looks right fails the test if the backend did not change.
 */
package com.pelverel.nativegiftsapp.posting

import android.content.Intent
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import androidx.viewpager.widget.ViewPager
import androidx.viewpager2.widget.ViewPager2
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.tabs.TabLayout
import com.google.gson.Gson
import com.pelverel.nativegiftsapp.MyFirebaseService
import com.pelverel.nativegiftsapp.R
import com.pelverel.nativegiftsapp.models.api.GetConversationResponse
import com.pelverel.nativegiftsapp.models.api.GetMyConversationsResponse
import com.pelverel.nativegiftsapp.testing.*
import com.pelverel.nativegiftsapp.views.activities.MainActivity
import com.pelverel.nativegiftsapp.views.fragments.MyItemDeatilsFragment
import com.pelverel.nativegiftsapp.views.fragments.MyItemToReviewDetailsFragment
import com.pelverel.nativegiftsapp.views.fragments.MyItemsPagerFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class MyItemsTest {
    @get:Rule
    val backend = BackendStandIn()
    private val app = RuntimeEnvironment.getApplication()
    /**
     * The token used to act as the seeded user Bruno.
     */
    private val bruno = BackendStandIn.tokenOf("seed-bruno", "bruno@example.com")

    /**
     * Each tab page has its own list and its own empty layout; page 0 holds published items and
     * page 1 items in review.
     */
    private fun list(activity: MainActivity, page: Int) = myItemsPage(activity, page).findViewById<RecyclerView>(R.id.itemsRecyclerView)!!
    private fun emptyShown(activity: MainActivity, page: Int) = myItemsPage(activity, page).findViewById<View>(R.id.noItemsLayout)!!.visibility == View.VISIBLE
    private fun text(activity: MainActivity, id: Int) = activity.findViewById<TextView>(id).text.toString()

    /** Bruno writes to the signed-in user about [itemId]. */
    private fun brunoWritesAbout(itemId: Int, me: Int) {
        // Asking for the conversation about the item with the signed-in user gives Bruno a
        // conversation id to post to.
        val conversation = Gson().fromJson(backend.call("GET", "api/v2/chat/conversations?item_id=$itemId&other_partecipant_id=$me", token = bruno), GetConversationResponse::class.java).payload
        // A text message from Bruno, so the signed-in user now has a conversation about the item.
        backend.call("POST", "api/v1/chat/conversations/${conversation.id}/messages", "{\"payload\":\"Ciao\",\"type\":\"Text\"}", bruno)
    }

    /**
     * The signed-in user's conversations as the backend lists them, used to check what a delete
     * removed.
     */
    private fun myConversations() = Gson().fromJson(backend.call("GET", "api/v2/users/myself/conversations", token = idToken()), GetMyConversationsResponse::class.java).payload

    @Test
    fun pagerOpensOnTheRequestedTabAndPullReloadsBothLists() {
        val activity = launchLoggedIn(backend, app)
        openMyItems(activity, "MY_ITEMS")
        val pager = currentFragment(activity).requireView().findViewById<ViewPager>(R.id.pager)
        assertEquals(0, pager.currentItem)
        val tabs = currentFragment(activity).requireView().findViewById<TabLayout>(R.id.tabLayout)
        // The tab labels, in this order.
        assertEquals(listOf("Published", "In review"), (0 until tabs.tabCount).map { tabs.getTabAt(it)!!.text.toString() })
        // Both tabs start empty and show their own empty texts.
        waitUntil { emptyShown(activity, 0) && emptyShown(activity, 1) }
        assertEquals(app.getString(R.string.no_my_items_fragment_description), myItemsPage(activity, 0).findViewById<TextView>(R.id.noItemsTextView)!!.text)
        assertEquals(app.getString(R.string.no_my_items_to_review_fragment_description), myItemsPage(activity, 1).findViewById<TextView>(R.id.noItemsTextView)!!.text)

        // These items are added on the backend only, so the app shows them only after the pull
        // below.
        postItem(backend, "Sedia", approve = true)
        postItem(backend, "Tavolo")
        // A pull on the first tab reloads both lists, which the next two waits confirm.
        pullToRefresh(myItemsPage(activity, 0).findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout)!!)
        waitForTitles(activity, 0, "Sedia")
        waitForTitles(activity, 1, "Tavolo")
        assertTrue(!emptyShown(activity, 0) && !emptyShown(activity, 1))
        // The refresh indicator must stop once loading ends.
        waitUntil { !myItemsPage(activity, 0).findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout)!!.isRefreshing }

        // Reopening the pager for items in review selects index 1.
        navController(activity).popBackStack()
        openMyItems(activity, "MY_ITEMS_TO_REVIEW")
        assertEquals(1, currentFragment(activity).requireView().findViewById<ViewPager>(R.id.pager).currentItem)
        waitForTitles(activity, 1, "Tavolo")
    }

    @Test
    fun approvalPublishesTheItemAndARefusalRemovesIt() {
        val activity = launchLoggedIn(backend, app)
        openMyItems(activity, "MY_ITEMS_TO_REVIEW")
        val approved = postItem(backend, "Sedia")
        val refused = postItem(backend, "Tavolo")
        pullToRefresh(myItemsPage(activity, 1).findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout)!!)
        // The later item is expected first in the list.
        waitForTitles(activity, 1, "Tavolo", "Sedia")

        // The review results are decided through the operator endpoints, and the service's
        // review-result broadcast then makes the app reload without a push.
        backend.call("POST", "operator/itemstoreview/$approved/approve")
        backend.call("POST", "operator/itemstoreview/$refused/refuse")
        app.sendBroadcast(Intent(MyFirebaseService.ITEM_APPROVATION_RESULT_RECEIVED))
        waitForTitles(activity, 0, "Sedia")
        // No titles: the approved item has left the tab and the refused one is gone.
        waitForTitles(activity, 1)
        assertTrue(emptyShown(activity, 1))

        activity.findViewById<BottomNavigationView>(R.id.nav_view).selectedItemId = R.id.exploreFragment
        waitUntil { navController(activity).currentDestination?.id == R.id.exploreFragment && currentFragment(activity).view != null }
        // After a reload the explore list shows the approved item first.
        pullToRefresh(activity.findViewById(R.id.swipeRefreshLayout)!!)
        waitUntil { shownTitles(activity.findViewById(R.id.itemsRecyclerView)!!).firstOrNull() == "Sedia" }
    }

    @Test
    fun publishedItemDetailsAndDeleteWithItsConversations() {
        var itemId = 0
        val activity = launchLoggedIn(backend, app) {
            itemId = postItem(backend, "Sedia", photos = 2, approve = true)
            // Bruno writes to the item's owner, who is the signed-in user, so one conversation
            // exists before the delete.
            brunoWritesAbout(itemId, myItems(backend).single().owner.id!!)
        }
        // Makes sure the conversation exists on the backend before the app is inspected.
        waitUntil { myConversations().size == 1 }
        openMyItems(activity, "MY_ITEMS")
        waitForTitles(activity, 0, "Sedia")
        openRow(activity, 0, "Sedia")
        assertTrue(currentFragment(activity) is MyItemDeatilsFragment)
        // A published item shows the published status text; its location line starts with the city
        // and a dash.
        assertEquals(app.getString(R.string.item_published_description), text(activity, R.id.itemStatusDescriptionTextView))
        assertEquals("About Sedia", text(activity, R.id.descriptionTextView))
        assertTrue(text(activity, R.id.locationAndTimeTextView).startsWith("Milano - "))
        // Two photos give a two-page pager, and the tab layout is shown.
        assertEquals(2, activity.findViewById<ViewPager2>(R.id.pager).adapter!!.itemCount)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.tabLayout).visibility)

        // Delete asks for confirmation, then asks whether to delete the item's conversations too,
        // then reports success; yes to both clears the item and its conversation on the backend.
        activity.findViewById<Button>(R.id.deleteItemButton).performClick()
        answerDialog(app.getString(R.string.item_delete_confirmation_dialog_text))
        answerDialog(app.getString(R.string.delete_also_conversations_about_item))
        answerDialog(app.getString(R.string.item_deleted_successfully))
        assertTrue(currentFragment(activity) is MyItemsPagerFragment)
        waitUntil { emptyShown(activity, 0) }
        assertEquals(0, myItems(backend).size)
        assertEquals(0, myConversations().size)
    }

    @Test
    fun deletingAnItemButNotItsConversationsKeepsThem() {
        val activity = launchLoggedIn(backend, app) {
            brunoWritesAbout(postItem(backend, "Sedia", approve = true), myItems(backend).single().owner.id!!)
        }
        openMyItems(activity, "MY_ITEMS")
        waitForTitles(activity, 0, "Sedia")
        openRow(activity, 0, "Sedia")
        activity.findViewById<Button>(R.id.deleteItemButton).performClick()
        answerDialog(app.getString(R.string.item_delete_confirmation_dialog_text))
        // The negative answer keeps the conversation while the item is deleted.
        answerDialog(app.getString(R.string.delete_also_conversations_about_item), android.content.DialogInterface.BUTTON_NEGATIVE)
        answerDialog(app.getString(R.string.item_deleted_successfully))
        assertEquals(0, myItems(backend).size)
        assertEquals(1, myConversations().size)
    }

    @Test
    fun inReviewDetailsTellANewItemFromAnUpdateAndDeleteIt() {
        val activity = launchLoggedIn(backend, app) {
            // Sedia rossa is posted as an update of the published Sedia, so it waits in review
            // with itemToUpdate set.
            postItem(backend, "Sedia rossa", itemToUpdateId = postItem(backend, "Sedia", approve = true))
            postItem(backend, "Tavolo")
        }
        openMyItems(activity, "MY_ITEMS_TO_REVIEW")
        waitForTitles(activity, 1, "Tavolo", "Sedia rossa")
        openRow(activity, 1, "Tavolo")
        assertTrue(currentFragment(activity) is MyItemToReviewDetailsFragment)
        assertEquals(app.getString(R.string.item_in_review_description), text(activity, R.id.itemStatusDescriptionTextView))
        // These details show no tab layout.
        assertEquals(View.GONE, activity.findViewById<View>(R.id.tabLayout).visibility)
        // Back to the pager to open the update.
        navController(activity).popBackStack()

        waitForTitles(activity, 1, "Tavolo", "Sedia rossa")
        openRow(activity, 1, "Sedia rossa")
        // An update has its own status text, which sets it apart from a new item.
        assertEquals(app.getString(R.string.update_in_review_description), text(activity, R.id.itemStatusDescriptionTextView))
        activity.findViewById<Button>(R.id.deleteItemButton).performClick()
        answerDialog(app.getString(R.string.item_delete_confirmation_dialog_text))
        // Deleting an item in review asks only for confirmation, with no question about
        // conversations.
        answerDialog(app.getString(R.string.item_deleted_successfully))
        assertTrue(currentFragment(activity) is MyItemsPagerFragment)
        waitForTitles(activity, 1, "Tavolo")
        assertEquals(listOf("Tavolo"), myItemsToReview(backend).map { it.title })
        // Deleting the update leaves the published item it pointed at.
        assertEquals(listOf("Sedia"), myItems(backend).map { it.title })
    }
}

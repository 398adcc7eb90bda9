package com.pelverel.nativegiftsapp.testing

import android.content.Context
import android.os.Bundle
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.ImageButton
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.Navigation
import androidx.navigation.fragment.FragmentNavigator
import androidx.navigation.fragment.NavHostFragment
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson
import com.pelverel.nativegiftsapp.R
import com.pelverel.nativegiftsapp.models.api.GetLikedItemsResponse
import com.pelverel.nativegiftsapp.models.app_models.AdSlot
import com.pelverel.nativegiftsapp.models.app_models.Item
import com.pelverel.nativegiftsapp.viewmodels.ExploreViewModel
import com.pelverel.nativegiftsapp.views.activities.MainActivity
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowView
import java.time.Duration

/** Starts the app, its window focused as on a device, and waits for explore to show its first page. */
fun launchExplore(): MainActivity {
    val activity = Robolectric.buildActivity(MainActivity::class.java).setup().windowFocusChanged(true).get()
    waitUntil { exploreEntries(activity).isNotEmpty() && rows(activity).isNotEmpty() }
    return activity
}

/** What explore's list holds: items, ad slots and the loading row, in order. */
fun exploreEntries(activity: MainActivity): List<Any> =
    ViewModelProvider(activity).get(ExploreViewModel::class.java).items.value.orEmpty()

fun exploreTitles(activity: MainActivity): List<String?> = exploreEntries(activity).filterIsInstance<Item>().map { it.title }

/** The list of the screen shown (explore or saved items). */
fun list(activity: MainActivity): RecyclerView = activity.findViewById(R.id.itemsRecyclerView)!!

/** The row showing [title], scrolled into view. Explore's rows are found through its entries. */
fun row(activity: MainActivity, title: String): View {
    val entries = exploreEntries(activity)
    val position = entries.indexOfFirst { it is Item && it.title == title }
    if (navController(activity).currentDestination?.id == R.id.exploreFragment && position >= 0) list(activity).scrollToPosition(position)
    var found: View? = null
    waitUntil {
        found = rows(activity).firstOrNull { it.findViewById<TextView>(R.id.titleTextView)?.text?.toString() == title }
        found != null
    }
    return found!!
}

/** The rows laid out, top to bottom, leaving out those on their way out. */
fun rows(activity: MainActivity): List<View> {
    val rv = list(activity)
    return (0 until rv.childCount).map { rv.getChildAt(it) }.filter { rv.getChildAdapterPosition(it) != RecyclerView.NO_POSITION }
        .sortedBy { rv.getChildAdapterPosition(it) }
}

fun rowTitles(activity: MainActivity): List<String> = rows(activity).mapNotNull { it.findViewById<TextView>(R.id.titleTextView)?.text?.toString() }

/** The drawable of the heart in [view] (a row or the item page). */
fun heartOf(view: View): Int = shadowOf(view.findViewById<ImageButton>(R.id.likeImageButton).drawable).createdFromResId

/** Taps a row's photo or body to open its item page. */
fun openItem(activity: MainActivity, title: String) {
    row(activity, title).performClick()
    waitUntil { navController(activity).currentDestination?.id == R.id.itemFragment && activity.findViewById<View>(R.id.contactOwnerButton) != null }
}

fun dialogButton(which: Int) {
    (ShadowDialog.getLatestDialog() as AlertDialog).getButton(which).performClick()
    settle(100)
}

fun isAd(entry: Any) = entry is AdSlot

/** The ids of the items the signed-in user likes, newest-liked first, as the backend has them. */
fun likedIds(backend: BackendStandIn): List<Int> = Gson().fromJson(
    backend.call("POST", "api/v2/users/myself/methodName=getLikedItems", "{\"search_string\":\"\"}", idToken()),
    GetLikedItemsResponse::class.java
).payload!!.map { it.id }

fun like(backend: BackendStandIn, itemId: Int) = backend.call("POST", "api/v1/items/$itemId/methodName=addLike", token = idToken())

/** The item page's content (its heart, texts and contact button). */
fun itemPage(activity: MainActivity): View = activity.findViewById<View>(R.id.contactOwnerButton)!!.parent as View

fun tapHeart(view: View) {
    view.findViewById<ImageButton>(R.id.likeImageButton).performClick()
    settle(100)
}

package com.pelverel.nativegiftsapp.browsing

import android.graphics.drawable.BitmapDrawable
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.pelverel.nativegiftsapp.R
import com.pelverel.nativegiftsapp.testing.BackendStandIn
import com.pelverel.nativegiftsapp.testing.heartOf
import com.pelverel.nativegiftsapp.testing.launchExplore
import com.pelverel.nativegiftsapp.testing.like
import com.pelverel.nativegiftsapp.testing.likedIds
import com.pelverel.nativegiftsapp.testing.list
import com.pelverel.nativegiftsapp.testing.logIn
import com.pelverel.nativegiftsapp.testing.navController
import com.pelverel.nativegiftsapp.testing.pullToRefresh
import com.pelverel.nativegiftsapp.testing.row
import com.pelverel.nativegiftsapp.testing.rowTitles
import com.pelverel.nativegiftsapp.testing.rows
import com.pelverel.nativegiftsapp.testing.settle
import com.pelverel.nativegiftsapp.testing.tab
import com.pelverel.nativegiftsapp.testing.tapHeart
import com.pelverel.nativegiftsapp.testing.waitUntil
import com.pelverel.nativegiftsapp.views.activities.MainActivity
import com.pelverel.nativegiftsapp.views.adapters.SavedItemsListAdapter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SavedItemsTest {
    @get:Rule
    val backend = BackendStandIn()

    private fun openSaved(activity: MainActivity) {
        tab(activity, R.id.savedItemsFragment)
        waitUntil { navController(activity).currentDestination?.id == R.id.savedItemsFragment }
    }

    /**
     * Returns the visibility of the empty-state layout; the non-null assertion fails the test if
     * that layout is not in the current view tree.
     */
    private fun emptyLayout(activity: MainActivity) = activity.findViewById<View>(R.id.noSavedItemsLayout)!!.visibility

    @Test
    fun savedItemsListTheLikedItemsNewestFirstAndKeepAnUnlikedRowUntilLeaving() {
        logIn(backend, RuntimeEnvironment.getApplication())
        val activity = launchExplore()
        openSaved(activity)
        // Logged in with nothing liked, the saved tab shows its empty layout.
        assertEquals(View.VISIBLE, emptyLayout(activity))

        like(backend, 3)
        like(backend, 7)
        pullToRefresh(activity.findViewById(R.id.swipeRefreshLayout)!!)
        // The likes were made in the order 3, then 7. The unlike below leaves [3], which shows
        // that Giochi da tavolo is item 7, so listing it first means the newest like comes first.
        waitUntil { rowTitles(activity) == listOf("Giochi da tavolo", "Divano a due posti") }
        assertEquals(View.GONE, emptyLayout(activity))
        // The location and the formatted time share one text view, joined with " - ".
        assertEquals("Bologna - 03 Dec 11:10", row(activity, "Giochi da tavolo").findViewById<TextView>(R.id.locationAndTimeTextView).text.toString())

        tapHeart(row(activity, "Giochi da tavolo"))
        waitUntil { heartOf(row(activity, "Giochi da tavolo")) == R.drawable.is_not_favorite_icon }
        waitUntil { likedIds(backend) == listOf(3) }
        // After the unlike, the row stays in place with only its heart flipped, and the order is
        // unchanged.
        assertEquals(listOf("Giochi da tavolo", "Divano a due posti"), rowTitles(activity))

        // Leaving the tab and coming back is what removes the unliked item.
        tab(activity, R.id.exploreFragment)
        waitUntil { navController(activity).currentDestination?.id == R.id.exploreFragment }
        openSaved(activity)
        waitUntil { rowTitles(activity) == listOf("Divano a due posti") }
    }

    @Test
    fun aRowBoundAgainShowsThePhotoOfItsNewItemOnly() {
        logIn(backend, RuntimeEnvironment.getApplication())
        // Saved newest first: the last row, far below, is item 1, whose red photo nothing has shown yet
        (1..10).forEach { like(backend, it) }
        val activity = launchExplore()
        openSaved(activity)
        // Waits for all ten entries and at least one bound row, so that position 0 has a view
        // holder.
        waitUntil { list(activity).adapter!!.itemCount == 10 && rows(activity).isNotEmpty() }
        val adapter = list(activity).adapter as SavedItemsListAdapter
        val row = list(activity).findViewHolderForAdapterPosition(0) as SavedItemsListAdapter.ItemViewHolder
        val photo = row.view.findViewById<ImageView>(R.id.itemImageView)
        // Row 0 holds item 10, the newest like. Its photo must finish loading before the bitmap is
        // captured.
        waitUntil { photo.drawable != null }
        val firstPhoto = (photo.drawable as BitmapDrawable).bitmap

        // Bound to the last item while its photo is still to load, then back to the first at once,
        // as a fast scroll does
        adapter.onBindViewHolder(row, 9)
        adapter.onBindViewHolder(row, 0)
        // Gives the photo load started for position 9 time to finish. assertSame compares
        // identity, so the row must still hold the very bitmap captured earlier and not one from
        // item 1.
        settle(1000)
        assertSame(firstPhoto, (photo.drawable as BitmapDrawable).bitmap)
    }
}

package com.pelverel.nativegiftsapp

import android.graphics.drawable.BitmapDrawable
import android.view.View
import android.widget.ImageView
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import com.pelverel.nativegiftsapp.models.app_models.Item
import com.pelverel.nativegiftsapp.testing.BackendStandIn
import com.pelverel.nativegiftsapp.testing.navController
import com.pelverel.nativegiftsapp.testing.settle
import com.pelverel.nativegiftsapp.testing.waitUntil
import com.pelverel.nativegiftsapp.viewmodels.ExploreViewModel
import com.pelverel.nativegiftsapp.views.activities.MainActivity
import com.pelverel.nativegiftsapp.views.adapters.ExploreItemsListAdapter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** The start: splash, then explore with the backend's items. */
@RunWith(RobolectricTestRunner::class)
class StartTest {
    @get:Rule
    val backend = BackendStandIn()

    private fun start(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    private fun listedItemIds(activity: MainActivity): List<Int> =
        ViewModelProvider(activity).get(ExploreViewModel::class.java).items.value.orEmpty().filterIsInstance<Item>().map { it.id }

    @Test
    fun startGoesFromSplashToExploreWithTheItemsNewestFirst() {
        val activity = start()
        waitUntil { listedItemIds(activity).isNotEmpty() }

        // After the splash the app must rest on explore with the bottom bar visible, unlike the
        // config screens that hide it.
        assertEquals(R.id.exploreFragment, navController(activity).currentDestination!!.id)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.nav_view).visibility)
        // The seed's items 1..14 are numbered in the order they were given; a page holds ten.
        assertEquals((14 downTo 5).toList(), listedItemIds(activity))
    }

    @Test
    fun scrollingToTheEndLoadsTheNextPageOlderThanTheLastItem() {
        val activity = start()
        waitUntil { listedItemIds(activity).size == 10 }

        val list = activity.findViewById<RecyclerView>(R.id.itemsRecyclerView)!!
        // Showing the last row is what asks for the next page. The wait ends only once all
        // fourteen items are listed.
        list.scrollToPosition(list.adapter!!.itemCount - 1)
        waitUntil { listedItemIds(activity).size == 14 }

        // The second page carries on below item 5 with 4 down to 1, with no repeats or gaps.
        assertEquals((14 downTo 1).toList(), listedItemIds(activity))
        // Counts the adapter rows of view type 0. A count of 14 means each item has exactly one
        // row, whatever rows of other types the adapter adds.
        assertEquals(14, (0 until list.adapter!!.itemCount).count { list.adapter!!.getItemViewType(it) == 0 })
    }

    @Test
    fun aRowBoundAgainShowsThePhotoOfItsNewItemOnly() {
        val activity = start()
        waitUntil { listedItemIds(activity).size == 10 }
        val list = activity.findViewById<RecyclerView>(R.id.itemsRecyclerView)!!
        val adapter = list.adapter as ExploreItemsListAdapter
        val row = list.findViewHolderForAdapterPosition(0)!!
        val photo = row.itemView.findViewById<ImageView>(R.id.itemImageView)
        waitUntil { photo.drawable != null }
        val firstPhoto = (photo.drawable as BitmapDrawable).bitmap

        // Bound to an item whose photo (its only pink one) is still to load, then back to the first at
        // once, as a fast scroll does
        adapter.onBindViewHolder(row, ViewModelProvider(activity).get(ExploreViewModel::class.java).items.value!!.indexOfFirst { it is Item && it.id == 8 })
        adapter.onBindViewHolder(row, 0)
        // This gives the photo of item 8 time to arrive. The row must still show the very same
        // Bitmap as before, so a late load for an earlier binding never lands on a row that has
        // moved on.
        settle(1000)
        assertSame(firstPhoto, (photo.drawable as BitmapDrawable).bitmap)
    }
}

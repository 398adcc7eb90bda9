/*
 * Tests of the item page: its text, owner, heart and photo pager; hiding the description parts and
 * photo tabs when they do not apply; and the full-screen photo dialog. The dialog opens at the
 * tapped photo and moves the item's pager as it pages. It must also come back at the same photo
 * after the activity is rebuilt. photo() waits until a pager's page is bound and returns that
 * page's image view.
 */
package com.pelverel.nativegiftsapp.browsing

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatDialog
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.pelverel.nativegiftsapp.R
import com.pelverel.nativegiftsapp.testing.BackendStandIn
import com.pelverel.nativegiftsapp.testing.exploreEntries
import com.pelverel.nativegiftsapp.testing.heartOf
import com.pelverel.nativegiftsapp.testing.itemPage
import com.pelverel.nativegiftsapp.testing.launchExplore
import com.pelverel.nativegiftsapp.testing.navController
import com.pelverel.nativegiftsapp.testing.openItem
import com.pelverel.nativegiftsapp.testing.rows
import com.pelverel.nativegiftsapp.testing.settle
import com.pelverel.nativegiftsapp.testing.waitUntil
import com.pelverel.nativegiftsapp.views.activities.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class ItemPageTest {
    @get:Rule
    val backend = BackendStandIn()

    private fun text(activity: MainActivity, id: Int) = activity.findViewById<TextView>(id)!!.text.toString()
    private fun visibility(activity: MainActivity, id: Int) = activity.findViewById<View>(id)!!.visibility

    /** The photo shown on [page] of [pager], once its page is in place. */
    private fun photo(pager: ViewPager2, page: Int): ImageView {
        // waitUntil re-runs the lambda until it returns true. The captured variable keeps the last
        // lookup, so it is non-null once the wait ends.
        var photo: ImageView? = null
        waitUntil {
            // ViewPager2's first child is its inner RecyclerView. The holder for a page position
            // stays null until that page is bound.
            photo = (pager.getChildAt(0) as RecyclerView).findViewHolderForAdapterPosition(page)?.itemView?.findViewById(R.id.imageView)
            photo != null
        }
        return photo!!
    }

    @Test
    fun theItemPageShowsTheItemAndOpensItsPhotosFullScreen() {
        val activity = launchExplore()
        openItem(activity, "Monitor 22 pollici")
        assertEquals("Monitor 22 pollici", text(activity, R.id.titleTextView))
        assertEquals("Monitor Full HD con cavo HDMI.", text(activity, R.id.descriptionTextView))
        assertEquals(View.VISIBLE, visibility(activity, R.id.descriptionHeaderTextView))
        // Location and time are joined as city, a dash, then day, short month and 24-hour time.
        assertEquals("Milano - 05 Dec 17:40", text(activity, R.id.locationAndTimeTextView))
        assertEquals("Anna", text(activity, R.id.ownerUsernameTextView))
        assertEquals(R.drawable.is_not_favorite_icon, heartOf(itemPage(activity)))
        val pager = activity.findViewById<ViewPager2>(R.id.pager)!!
        // The item has three photos, so the pager holds three pages and the tab indicator shows.
        assertEquals(3, pager.adapter!!.itemCount)
        assertEquals(View.VISIBLE, visibility(activity, R.id.tabLayout))

        // The second photo opens full screen at that photo; paging there moves the item's pager.
        pager.setCurrentItem(1, false)
        settle(100)
        photo(pager, 1).performClick()
        settle(100)
        val dialog = ShadowDialog.getLatestDialog() as AppCompatDialog
        val fullscreen = dialog.findViewById<ViewPager2>(R.id.fullscreenPager)!!
        // The dialog opens at the tapped photo's index.
        assertEquals(1, fullscreen.currentItem)
        val shown = photo(fullscreen, 1)
        waitUntil { shown.drawable != null }
        // A drawable of nonzero size shows the full-screen image was loaded and laid out.
        assertTrue(shown.width > 0 && shown.height > 0)
        fullscreen.setCurrentItem(2, false)
        settle(100)
        // Paging full screen to the third photo moves the item's pager there too.
        assertEquals(2, pager.currentItem)
        dialog.dismiss()

        // An item with no description and one photo
        activity.onBackPressed()
        waitUntil { navController(activity).currentDestination?.id == R.id.exploreFragment }
        openItem(activity, "Sedie da giardino")
        assertEquals("Sedie da giardino", text(activity, R.id.titleTextView))
        // Without a description, its text, header and divider are all gone. A single photo hides
        // the tab layout.
        assertEquals(View.GONE, visibility(activity, R.id.descriptionTextView))
        assertEquals(View.GONE, visibility(activity, R.id.descriptionHeaderTextView))
        assertEquals(View.GONE, visibility(activity, R.id.horizontalDivider1))
        assertEquals(View.GONE, visibility(activity, R.id.tabLayout))
        assertEquals("Bruno", text(activity, R.id.ownerUsernameTextView))
    }

    @Test
    fun photosShownFullScreenStayThereWhenTheScreenIsBuiltAgain() {
        // Building through a controller gives access to recreate. Window focus is granted, as a
        // resumed activity would have it.
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup().windowFocusChanged(true)
        // Both the entries and the bound rows must exist before openItem can find the item.
        waitUntil { exploreEntries(controller.get()).isNotEmpty() && rows(controller.get()).isNotEmpty() }
        openItem(controller.get(), "Monitor 22 pollici")
        val pager = controller.get().findViewById<ViewPager2>(R.id.pager)!!
        pager.setCurrentItem(1, false)
        settle(100)
        photo(pager, 1).performClick()
        settle(100)

        // As on a rotation
        controller.recreate()
        settle(300)
        val dialog = ShadowDialog.getLatestDialog() as AppCompatDialog
        assertTrue(dialog.isShowing)
        val fullscreen = dialog.findViewById<ViewPager2>(R.id.fullscreenPager)!!
        assertEquals(1, fullscreen.currentItem)
        val shown = photo(fullscreen, 1)
        waitUntil { shown.drawable != null }
        // The rebuilt item page still holds all three photos.
        assertEquals(3, controller.get().findViewById<ViewPager2>(R.id.pager)!!.adapter!!.itemCount)
    }
}

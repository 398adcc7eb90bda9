/*
 * Checks that explore mixes native ad rows between item rows, with runs of six to eleven items,
 * and that an ad row shows its title, sponsored label and call to action. A page size of 14 puts
 * every item on one page, so the non-ad entries must number exactly 14.
 */
package com.pelverel.nativegiftsapp.browsing

import android.widget.TextView
import com.pelverel.nativegiftsapp.R
import com.pelverel.nativegiftsapp.testing.BackendStandIn
import com.pelverel.nativegiftsapp.testing.exploreEntries
import com.pelverel.nativegiftsapp.testing.isAd
import com.pelverel.nativegiftsapp.testing.launchExplore
import com.pelverel.nativegiftsapp.testing.list
import com.pelverel.nativegiftsapp.testing.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ExploreAdsTest {
    // All 14 items on one page
    @get:Rule
    val backend = BackendStandIn(mapOf("PAGE_SIZE" to "14"))

    @Test
    fun exploreShowsAPlaceholderNativeAdEverySixToElevenItems() {
        val activity = launchExplore()
        val entries = exploreEntries(activity)
        val ads = entries.indices.filter { isAd(entries[it]) }
        assertTrue(ads.isNotEmpty())
        // Items before the first ad and between two ads
        val runs = (listOf(-1) + ads).zipWithNext { a, b -> b - a - 1 }
        assertTrue("$runs", runs.all { it in 6..11 })
        assertEquals(14, entries.size - ads.size)

        val rv = list(activity)
        // The ad's text views are checked only once its row is bound after the scroll.
        rv.scrollToPosition(ads[0])
        waitUntil { rv.findViewHolderForAdapterPosition(ads[0])?.itemView?.findViewById<TextView>(R.id.native_ad_title) != null }
        val ad = rv.findViewHolderForAdapterPosition(ads[0])!!.itemView
        assertEquals("Native Gifts", ad.findViewById<TextView>(R.id.native_ad_title).text.toString())
        assertEquals("Sponsored", ad.findViewById<TextView>(R.id.native_ad_sponsored_label).text.toString())
        assertEquals("Learn more", ad.findViewById<TextView>(R.id.native_ad_call_to_action).text.toString())
    }
}

/*
 * Exercises the explore search under Robolectric in four cases. A query typed on the search screen
 * and run with the keyboard's search action filters explore by title or description, and the clear
 * icon restores the full list. A search made while the next page is held in flight is still
 * applied once that page arrives. Reopening the search screen starts from the current query, and
 * its back icon leaves that query in force. The Relay rule, which lies inside the backend rule,
 * holds the page request in the second test.
 */
package com.pelverel.nativegiftsapp.browsing

import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import androidx.lifecycle.ViewModelProvider
import com.pelverel.nativegiftsapp.R
import com.pelverel.nativegiftsapp.testing.BackendStandIn
import com.pelverel.nativegiftsapp.testing.Relay
import com.pelverel.nativegiftsapp.testing.exploreEntries
import com.pelverel.nativegiftsapp.testing.exploreTitles
import com.pelverel.nativegiftsapp.testing.launchExplore
import com.pelverel.nativegiftsapp.testing.list
import com.pelverel.nativegiftsapp.testing.navController
import com.pelverel.nativegiftsapp.testing.rowTitles
import com.pelverel.nativegiftsapp.testing.settle
import com.pelverel.nativegiftsapp.testing.waitUntil
import com.pelverel.nativegiftsapp.viewmodels.ExploreViewModel
import com.pelverel.nativegiftsapp.views.activities.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.concurrent.CountDownLatch

@RunWith(RobolectricTestRunner::class)
class SearchTest {
    /**
     * A lower order is applied further out, so the backend rule wraps the relay rule.
     */
    @get:Rule(order = 0) val backend = BackendStandIn()
    @get:Rule(order = 1) val relay = Relay()

    /**
     * Clicking the explore field navigates to the search fragment. The field is then looked up
     * again so that the EditText returned is the one now on screen.
     */
    private fun openSearch(activity: MainActivity): EditText {
        activity.findViewById<EditText>(R.id.searchEditText)!!.performClick()
        waitUntil { navController(activity).currentDestination?.id == R.id.searchFragment }
        return activity.findViewById(R.id.searchEditText)!!
    }

    /**
     * The non-null assertion makes a missing view fail the test rather than count as not visible.
     */
    private fun visible(activity: MainActivity, id: Int) = activity.findViewById<View>(id)!!.visibility == View.VISIBLE

    @Test
    fun searchShowsOnlyMatchingItemsAndClearingBringsAllBack() {
        val activity = launchExplore()
        val field = openSearch(activity)
        field.setText("cucina")
        // The search runs on the editor's search action, not on text entry.
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH)

        // "Libri di cucina" by its title, "Tavolo in legno" by its description ("Tavolo da cucina")
        waitUntil { navController(activity).currentDestination?.id == R.id.exploreFragment && rowTitles(activity) == listOf("Tavolo in legno", "Libri di cucina") }
        // Back on explore, the field keeps the query.
        assertEquals("cucina", activity.findViewById<EditText>(R.id.searchEditText)!!.text.toString())
        assertEquals(listOf("Tavolo in legno", "Libri di cucina"), exploreTitles(activity))

        activity.findViewById<View>(R.id.clearIconImageView)!!.performClick()
        // Clearing reloads the unfiltered list: the Monitor is first again and at least ten
        // entries are loaded.
        waitUntil { rowTitles(activity).firstOrNull() == "Monitor 22 pollici" && exploreTitles(activity).size >= 10 }
        assertEquals("", activity.findViewById<EditText>(R.id.searchEditText)!!.text.toString())
        assertEquals(false, visible(activity, R.id.clearIconImageView))
    }

    @Test
    fun aSearchMadeWhileTheNextPageLoadsIsApplied() {
        val activity = launchExplore()
        // Only GET requests to the items listing are held. The scroll to the last entry starts the
        // next-page fetch, which then waits on this latch.
        relay.held += "GET /api/v2/items"
        relay.hold = CountDownLatch(1)
        list(activity).scrollToPosition(exploreEntries(activity).size - 1)
        // The view model reports a fetch in flight, so the held request is the page load.
        waitUntil { ViewModelProvider(activity).get(ExploreViewModel::class.java).isFetchingFromBackend() }
        val field = openSearch(activity)
        field.setText("cucina")
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        waitUntil { navController(activity).currentDestination?.id == R.id.exploreFragment }
        // The search is made and given time to settle while the page is still held. The release
        // then checks that the late page does not replace the filtered result.
        settle(200)
        relay.hold!!.countDown()
        waitUntil { exploreTitles(activity) == listOf("Tavolo in legno", "Libri di cucina") }
    }

    @Test
    fun theSearchScreenStartsFromTheCurrentSearchAndItsBackIconKeepsIt() {
        val activity = launchExplore()
        var field = openSearch(activity)
        assertEquals(false, visible(activity, R.id.clearIconImageView))
        field.setText("trekking")
        // The clear icon appears as soon as the field has text, before any search has run.
        assertEquals(true, visible(activity, R.id.clearIconImageView))
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        waitUntil { exploreTitles(activity) == listOf("Scarpe da trekking") }

        // Reopened, it shows the search; its clear icon empties only the field; back applies nothing.
        field = openSearch(activity)
        // Gives the reopened screen time to fill its field from the current search.
        settle(200)
        assertEquals("trekking", field.text.toString())
        activity.findViewById<View>(R.id.clearIconImageView)!!.performClick()
        assertEquals("", field.text.toString())
        assertEquals(false, visible(activity, R.id.clearIconImageView))
        // The back icon returns without applying the emptied field, so explore keeps "trekking"
        // and its single result.
        activity.findViewById<View>(R.id.backIconImageView)!!.performClick()
        waitUntil { navController(activity).currentDestination?.id == R.id.exploreFragment }
        settle(300)
        assertEquals("trekking", activity.findViewById<EditText>(R.id.searchEditText)!!.text.toString())
        assertEquals(listOf("Scarpe da trekking"), exploreTitles(activity))
    }
}

/*
 * Drives MainActivity under Robolectric against the BackendStandIn rule to check three things: a
 * heart tap on an explore row or on an item page changes the icon, the backend's liked ids and the
 * saved tab together; a call the backend rejects puts the heart back and shows the general error
 * dialog; and a logged-out tap asks the user to log in. Wherever a backend round trip lies between
 * a tap and its result, the tests wait on a condition instead of asserting at once, and they check
 * both the UI and the backend's state.
 */
package com.pelverel.nativegiftsapp.browsing

import android.content.DialogInterface
import android.view.View
import com.pelverel.nativegiftsapp.R
import com.pelverel.nativegiftsapp.testing.BackendStandIn
import com.pelverel.nativegiftsapp.testing.dialogButton
import com.pelverel.nativegiftsapp.testing.dialogMessage
import com.pelverel.nativegiftsapp.testing.heartOf
import com.pelverel.nativegiftsapp.testing.idToken
import com.pelverel.nativegiftsapp.testing.itemPage
import com.pelverel.nativegiftsapp.testing.launchExplore
import com.pelverel.nativegiftsapp.testing.like
import com.pelverel.nativegiftsapp.testing.list
import com.pelverel.nativegiftsapp.testing.likedIds
import com.pelverel.nativegiftsapp.testing.logIn
import com.pelverel.nativegiftsapp.testing.navController
import com.pelverel.nativegiftsapp.testing.openItem
import com.pelverel.nativegiftsapp.testing.row
import com.pelverel.nativegiftsapp.testing.rows
import com.pelverel.nativegiftsapp.testing.rowTitles
import com.pelverel.nativegiftsapp.testing.tab
import com.pelverel.nativegiftsapp.testing.tapHeart
import com.pelverel.nativegiftsapp.testing.waitUntil
import com.pelverel.nativegiftsapp.views.activities.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class LikesTest {
    /**
     * JUnit builds a new test-class instance for each test, so each test gets its own backend;
     * logIn, like and likedIds all act on this instance.
     */
    @get:Rule
    val backend = BackendStandIn()

    /**
     * liked and notLiked are the two drawable resource ids that every heartOf result is compared
     * against.
     */
    private val liked = R.drawable.is_favorite_icon
    private val notLiked = R.drawable.is_not_favorite_icon

    /**
     * Reads the saved tab's titles only once every bound row matches the adapter's item count, so
     * a half-bound list is never read. It then goes back to explore and waits for explore rows,
     * because the callers look up explore rows right after this returns.
     */
    private fun savedTitles(activity: MainActivity): List<String> {
        tab(activity, R.id.savedItemsFragment)
        waitUntil { navController(activity).currentDestination?.id == R.id.savedItemsFragment && rows(activity).size == list(activity).adapter?.itemCount }
        val titles = rowTitles(activity)
        tab(activity, R.id.exploreFragment)
        waitUntil { navController(activity).currentDestination?.id == R.id.exploreFragment && rowTitles(activity).isNotEmpty() }
        return titles
    }

    /**
     * Presses back and waits for both the destination and a non-empty list, so the caller's next
     * row lookup finds a bound view.
     */
    private fun back(activity: MainActivity, to: Int) {
        activity.onBackPressed()
        waitUntil { navController(activity).currentDestination?.id == to && rowTitles(activity).isNotEmpty() }
    }

    @Test
    fun likingAndUnlikingFromARowAndFromTheItemPageReachTheBackendAndTheSavedList() {
        logIn(backend, RuntimeEnvironment.getApplication())
        val activity = launchExplore()

        tapHeart(row(activity, "Monitor 22 pollici"))
        waitUntil { heartOf(row(activity, "Monitor 22 pollici")) == liked }
        // The backend must hold exactly id 14 after the Monitor row's tap, so a list equality also
        // shows that no other item was liked.
        waitUntil { likedIds(backend) == listOf(14) }
        assertEquals(listOf("Monitor 22 pollici"), savedTitles(activity))

        // A second tap on the same row undoes the like, both on the backend and in the saved tab.
        tapHeart(row(activity, "Monitor 22 pollici"))
        waitUntil { heartOf(row(activity, "Monitor 22 pollici")) == notLiked }
        waitUntil { likedIds(backend).isEmpty() }
        assertEquals(emptyList<String>(), savedTitles(activity))

        // The same like is made from the item page, and it must show on the explore row once back
        // there.
        openItem(activity, "Piante grasse")
        tapHeart(itemPage(activity))
        waitUntil { heartOf(itemPage(activity)) == liked }
        waitUntil { likedIds(backend) == listOf(13) }
        back(activity, R.id.exploreFragment)
        assertEquals(liked, heartOf(row(activity, "Piante grasse")))

        // Opened from the saved items, unliked there
        tab(activity, R.id.savedItemsFragment)
        openItem(activity, "Piante grasse")
        // When the page is opened from the saved tab, it already shows the like that was made on
        // explore.
        assertEquals(liked, heartOf(itemPage(activity)))
        tapHeart(itemPage(activity))
        waitUntil { heartOf(itemPage(activity)) == notLiked }
        waitUntil { likedIds(backend).isEmpty() }
        activity.onBackPressed()
        waitUntil { navController(activity).currentDestination?.id == R.id.savedItemsFragment }
        // After the unlike on the page, going back to the saved tab must drop the row and leave
        // the list empty.
        waitUntil { rowTitles(activity).isEmpty() }
    }

    @Test
    fun aFailedLikeOrUnlikePutsTheHeartBackAndShowsTheError() {
        logIn(backend, RuntimeEnvironment.getApplication())
        // Item 14 is liked before launch so that one failing call can be tried in each direction:
        // a like on the unliked plants row and an unlike on the liked monitor page.
        like(backend, 14)
        val activity = launchExplore()
        waitUntil { heartOf(row(activity, "Monitor 22 pollici")) == liked }
        // The backend no longer knows the user: its calls fail.
        backend.call("DELETE", "api/v1/users/myself", token = idToken())

        tapHeart(row(activity, "Piante grasse"))
        waitUntil { dialogMessage() == activity.getString(R.string.general_error) }
        // The like failed, so the row's heart is back to not liked once the error has shown.
        assertEquals(notLiked, heartOf(row(activity, "Piante grasse")))
        // The dialog is dismissed so that later taps reach the activity.
        dialogButton(DialogInterface.BUTTON_POSITIVE)

        openItem(activity, "Monitor 22 pollici")
        tapHeart(itemPage(activity))
        waitUntil { dialogMessage() == activity.getString(R.string.general_error) }
        // The failed unlike leaves the page's heart liked.
        assertEquals(liked, heartOf(itemPage(activity)))
        dialogButton(DialogInterface.BUTTON_POSITIVE)
        back(activity, R.id.exploreFragment)
        // The explore row agrees with the page after returning.
        assertEquals(liked, heartOf(row(activity, "Monitor 22 pollici")))
        // Not assertEquals: the saved list's removal is posted and its re-adding changes the list
        // still held, so here, where the main looper runs only between checks, the item can be
        // listed twice.
        assertTrue(savedTitles(activity).contains("Monitor 22 pollici"))
    }

    @Test
    fun loggedOutARowsHeartAsksToLogInAndItsLoginOpensTheLoginScreen() {
        // No logIn here, so the heart tap shows the login prompt at once, which is why it is read
        // without a wait.
        val activity = launchExplore()
        tapHeart(row(activity, "Monitor 22 pollici"))
        assertEquals(activity.getString(R.string.login_required_to_save_items), dialogMessage())
        dialogButton(DialogInterface.BUTTON_NEGATIVE)
        // The negative button leaves explore in place and the heart unliked.
        assertEquals(R.id.exploreFragment, navController(activity).currentDestination?.id)
        assertEquals(notLiked, heartOf(row(activity, "Monitor 22 pollici")))

        tapHeart(row(activity, "Monitor 22 pollici"))
        dialogButton(DialogInterface.BUTTON_POSITIVE)
        // The positive button must navigate to the login screen, and finding its email button
        // shows that the screen's layout is inflated.
        waitUntil { navController(activity).currentDestination?.id == R.id.loginFragment && activity.findViewById<View>(R.id.loginWithEmailButton) != null }
    }
}

package com.pelverel.nativegiftsapp

import android.view.View
import android.widget.Button
import com.pelverel.nativegiftsapp.testing.BackendStandIn
import com.pelverel.nativegiftsapp.testing.navController
import com.pelverel.nativegiftsapp.testing.waitUntil
import com.pelverel.nativegiftsapp.views.activities.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/**
 * Shared by both tests: it starts the activity, waits for navigation to reach destination, then
 * checks that the screen stands alone. Entries whose destination is bottom_navigation_bar are left
 * out of the count, so 1 means only the screen itself is stacked.
 */
private fun startAndWaitFor(destination: Int): MainActivity {
    val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    val navController = navController(activity)
    waitUntil { navController.currentDestination?.id == destination }
    // The screen replaces the whole back stack and hides the bottom bar.
    assertEquals(1, navController.backStack.count { it.destination.id != R.id.bottom_navigation_bar })
    assertEquals(View.GONE, activity.findViewById<View>(R.id.nav_view).visibility)
    return activity
}

/** The backend answers 503 to the configs: the maintenance screen, whose button closes the app. */
@RunWith(RobolectricTestRunner::class)
class MaintenanceTest {
    @get:Rule
    val backend = BackendStandIn(mapOf("MAINTENANCE" to "1"))

    @Test
    fun maintenanceScreenOpensAndItsButtonClosesTheApp() {
        val activity = startAndWaitFor(R.id.maintenanceFragment)
        activity.findViewById<Button>(R.id.tryLaterButton)!!.performClick()
        // isFinishing turns true once finish() has been called, which is how leaving the app shows
        // up under Robolectric.
        assertTrue(activity.isFinishing)
    }
}

/** The backend's minimum version is above the app's versionCode (1): the not-supported screen. */
@RunWith(RobolectricTestRunner::class)
class NotSupportedVersionTest {
    @get:Rule
    val backend = BackendStandIn(mapOf("MIN_VERSION" to "2"))

    @Test
    fun notSupportedScreenOpensAndItsButtonClosesTheApp() {
        val activity = startAndWaitFor(R.id.notSupportedAndroidVersionFragment)
        activity.findViewById<Button>(R.id.closeButton)!!.performClick()
        assertTrue(activity.isFinishing)
    }
}

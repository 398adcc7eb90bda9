package com.pelverel.nativegiftsapp

import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.pelverel.nativegiftsapp.testing.BackendStandIn
import com.pelverel.nativegiftsapp.testing.waitUntil
import com.pelverel.nativegiftsapp.views.activities.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @get:Rule
    val backend = BackendStandIn()

    @Test
    fun startShowsExploreWithTheBackendsItemsNewestFirst() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val list = activity.findViewById<RecyclerView>(R.id.itemsRecyclerView)
        waitUntil { activity.findViewById<RecyclerView>(R.id.itemsRecyclerView)?.adapter?.itemCount ?: 0 > 0 }
        val titles = (0 until list.childCount).mapNotNull { list.getChildAt(it).findViewById<TextView>(R.id.titleTextView)?.text?.toString() }
        assertEquals("Monitor 22 pollici", titles.first())
    }
}

/*
 * Covers editing items from the my-items screens. A change to a published item goes to review as a
 * new entry linked to it, while an item already in review is updated in place. The same field
 * checks apply as when adding, and a failed or interrupted photo load returns to the details
 * screen. Items are posted to the backend in the block passed to launchLoggedIn, and their ids are
 * kept for later checks. The relay can be told to fail chosen requests, which one test uses to
 * break the image downloads.
 */
package com.pelverel.nativegiftsapp.posting

import android.Manifest
import android.widget.Button
import androidx.appcompat.widget.AppCompatAutoCompleteTextView
import androidx.appcompat.widget.AppCompatEditText
import com.pelverel.nativegiftsapp.R
import com.pelverel.nativegiftsapp.testing.*
import com.pelverel.nativegiftsapp.views.activities.MainActivity
import com.pelverel.nativegiftsapp.views.fragments.EditItemFragment
import com.pelverel.nativegiftsapp.views.fragments.EditItemToReviewFragment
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
import org.robolectric.Shadows.shadowOf
import java.net.URL

@RunWith(RobolectricTestRunner::class)
class EditItemTest {
    @get:Rule(order = 0) val backend = BackendStandIn()
    /**
     * The relay wraps the backend, so it is ordered after it.
     */
    @get:Rule(order = 1) val relay = Relay()
    private val app = RuntimeEnvironment.getApplication()

    private fun title(activity: MainActivity) = activity.findViewById<AppCompatEditText>(R.id.titleEditText)
    private fun city(activity: MainActivity) = activity.findViewById<AppCompatAutoCompleteTextView>(R.id.autoCompleteCityEditText)
    private fun save(activity: MainActivity) = activity.findViewById<Button>(R.id.saveChangesButton).performClick()

    /** Taps Edit on the details screen; the form is ready once the item's [photos] are in the grid. */
    private fun edit(activity: MainActivity, photos: Int) {
        activity.findViewById<Button>(R.id.editItemButton).performClick()
        // Either edit fragment counts; the form is ready only when the grid holds each photo plus
        // the empty slot, for example 3 items for 2 photos.
        waitUntil { currentFragment(activity).let { it is EditItemFragment || it is EditItemToReviewFragment } && photoGrid(activity).adapter!!.itemCount == photos + 1 }
    }

    @Test
    fun editingAPublishedItemSendsTheChangeToReview() {
        var itemId = 0
        // approve = true publishes the item, so it appears on the first tab.
        val activity = launchLoggedIn(backend, app) { itemId = postItem(backend, "Sedia", photos = 2, approve = true) }
        openMyItems(activity, "MY_ITEMS")
        waitForTitles(activity, 0, "Sedia")
        openRow(activity, 0, "Sedia")
        edit(activity, 2)
        assertEquals("Sedia", title(activity).text.toString())
        assertEquals("About Sedia", activity.findViewById<AppCompatEditText>(R.id.descriptionEditText).text.toString())
        assertEquals("Milano, MI, Lombardia", city(activity).text.toString())

        // Unchanged, Save just goes back.
        save(activity)
        waitUntil { currentFragment(activity) is MyItemDeatilsFragment }

        edit(activity, 2)
        title(activity).setText("sedia pieghevole")
        // One of the two photos is removed, so the change carries one image.
        removePhoto(activity, 0)
        save(activity)
        answerDialog(app.getString(R.string.item_changes_saved))
        assertTrue(currentFragment(activity) is MyItemsPagerFragment)
        // The edit creates an entry in review that points back at the published item through
        // itemToUpdate.
        val change = myItemsToReview(backend).single()
        // The title is sent with its first letter capitalised.
        assertEquals("Sedia pieghevole", change.title)
        assertEquals(itemId, change.itemToUpdate!!.id)
        assertEquals(1, change.images!!.size)
        // The published item keeps its old title while the change waits for review.
        assertEquals("Sedia", myItems(backend).single().title)
        waitForTitles(activity, 1, "Sedia pieghevole")
    }

    @Test
    fun editingAnItemInReviewUpdatesItAndRefusesMissingFields() {
        var id = 0
        val activity = launchLoggedIn(backend, app) { id = postItem(backend, "Tavolo", photos = 2) }
        openMyItems(activity, "MY_ITEMS_TO_REVIEW")
        waitForTitles(activity, 1, "Tavolo")
        openRow(activity, 1, "Tavolo")
        edit(activity, 2)
        assertEquals("Tavolo", title(activity).text.toString())

        // Both photos are removed, which leaves only the empty slot.
        removePhoto(activity, 0)
        removePhoto(activity, 0)
        // A single space counts as a missing title, but it is reported only after the missing
        // image.
        title(activity).setText(" ")
        save(activity)
        answerDialog(app.getString(R.string.missing_image))
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE)
        pickPhoto(activity, 0, galleryPhoto(app, "table", 0x884400))
        save(activity)
        answerDialog(app.getString(R.string.missing_title))
        title(activity).setText("Tavolo tondo")
        // Typing into the city field clears it instead of keeping free text, so only a suggestion
        // can set the city.
        city(activity).text!!.append("x")
        assertEquals("", city(activity).text.toString())
        save(activity)
        answerDialog(app.getString(R.string.missing_city))

        pickCity(city(activity), "Tor")
        save(activity)
        answerDialog(app.getString(R.string.item_changes_saved))
        assertTrue(currentFragment(activity) is MyItemsPagerFragment)
        val updated = myItemsToReview(backend).single()
        // Same id: an item still in review is changed in place, not duplicated.
        assertEquals(id, updated.id)
        assertEquals("Tavolo tondo", updated.title)
        assertEquals("Torino", updated.city.name)
        assertEquals(1, updated.images!!.size)
        waitForTitles(activity, 1, "Tavolo tondo")
    }

    @Test
    fun aPhotoThatFailsToLoadShowsAnErrorAndLeavesTheForm() {
        val activity = launchLoggedIn(backend, app) {
            postItem(backend, "Sedia", photos = 2, approve = true)
            postItem(backend, "Tavolo", photos = 2)
        }
        // The second photo of each fails to load
        listOf(myItems(backend).single().images!![1], myItemsToReview(backend).single().images!![1]).forEach { relay.failing += "GET ${URL(it).path}" }
        openMyItems(activity, "MY_ITEMS")
        waitForTitles(activity, 0, "Sedia")
        openRow(activity, 0, "Sedia")
        activity.findViewById<Button>(R.id.editItemButton).performClick()
        settle(3000); println("DEBUG " + currentFragment(activity) + " " + dialogMessage() + " " + photoGrid(activity).adapter!!.itemCount)
        // The failed load shows the general error, and the form goes back to the details screen.
        answerDialog(app.getString(R.string.general_error))
        waitUntil { currentFragment(activity) is MyItemDeatilsFragment }

        // Back to the pager to repeat the same steps with the item in review.
        navController(activity).popBackStack()
        waitForTitles(activity, 1, "Tavolo")
        openRow(activity, 1, "Tavolo")
        activity.findViewById<Button>(R.id.editItemButton).performClick()
        // The item in review fails the same way and returns to its own details screen.
        answerDialog(app.getString(R.string.general_error))
        waitUntil { currentFragment(activity) is MyItemToReviewDetailsFragment }
    }

    @Test
    fun leavingTheFormWhileItsPhotosLoadKeepsTheDetailsShown() {
        val activity = launchLoggedIn(backend, app) {
            postItem(backend, "Sedia", photos = 2, approve = true)
            postItem(backend, "Tavolo", photos = 2)
        }
        openMyItems(activity, "MY_ITEMS")
        waitForTitles(activity, 0, "Sedia")
        openRow(activity, 0, "Sedia")
        activity.findViewById<Button>(R.id.editItemButton).performClick()
        waitUntil { currentFragment(activity) is EditItemFragment }
        // Back is pressed while the photos may still be loading; the wait checks that loads
        // finishing afterwards leave the details screen in place.
        activity.onBackPressed()
        settle(1000)
        assertTrue(currentFragment(activity) is MyItemDeatilsFragment)

        navController(activity).popBackStack()
        waitForTitles(activity, 1, "Tavolo")
        openRow(activity, 1, "Tavolo")
        activity.findViewById<Button>(R.id.editItemButton).performClick()
        waitUntil { currentFragment(activity) is EditItemToReviewFragment }
        // The same check for the item in review, which must return to its own details screen.
        activity.onBackPressed()
        settle(1000)
        assertTrue(currentFragment(activity) is MyItemToReviewDetailsFragment)
    }
}

/*
 * Exercises the add-item form: the storage permission flow before a photo can be picked, the
 * checks run when add is pressed, the photo grid's limit and removal, and what follows a
 * successful or a refused send. Each test launches the app logged in, opens the form from the
 * bottom bar and drives it through the shared helpers for dialogs, photo slots and city
 * suggestions. Dialogs are answered with the exact message expected, in the order the form raises
 * them, so if the order of the checks changes, a step fails on the wrong message.
 */
package com.pelverel.nativegiftsapp.posting

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.widget.Button
import android.view.View
import android.widget.ImageView
import androidx.appcompat.widget.AppCompatAutoCompleteTextView
import androidx.appcompat.widget.AppCompatEditText
import androidx.viewpager.widget.ViewPager
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.pelverel.nativegiftsapp.R
import com.pelverel.nativegiftsapp.testing.*
import com.pelverel.nativegiftsapp.views.activities.MainActivity
import com.pelverel.nativegiftsapp.views.fragments.AddItemFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AddItemTest {
    @get:Rule
    val backend = BackendStandIn()
    /**
     * The Robolectric application, used for strings, permission grants and gallery photos.
     */
    private val app = RuntimeEnvironment.getApplication()

    /** Taps the bottom bar's add item. */
    private fun openAddItem(activity: MainActivity) {
        activity.findViewById<BottomNavigationView>(R.id.nav_view).selectedItemId = R.id.addItemActivity
        // Waits for both the fragment and its view, since the form's widgets are looked up right
        // after.
        waitUntil { currentFragment(activity) is AddItemFragment && currentFragment(activity).view != null }
    }

    private fun add(activity: MainActivity) = activity.findViewById<Button>(R.id.addItemButton).performClick()

    @Test
    fun addItemSendsItToReviewAndOpensTheInReviewTab() {
        val activity = launchLoggedIn(backend, app)
        openAddItem(activity)
        val fragment = currentFragment(activity) as AddItemFragment

        // Without the storage permission the picker asks it; a refusal shows the permission dialog.
        photoSlot(activity, 0).findViewById<ImageView>(R.id.imageView).performClick()
        // The tap requested exactly one permission, reading external storage.
        assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE, shadowOf(activity).lastRequestedPermission.requestedPermissions.single())
        // Delivers a denial to the fragment the way the system would, with request code 700.
        fragment.onRequestPermissionsResult(700, arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE), intArrayOf(PackageManager.PERMISSION_DENIED))
        // The negative button dismisses the dialog that explains the denial.
        answerDialog(app.getString(R.string.permission_denied), android.content.DialogInterface.BUTTON_NEGATIVE)

        // Missing photo, title and city are refused in that order.
        add(activity)
        answerDialog(app.getString(R.string.missing_image))
        // Granted from here on, so picking a photo no longer asks.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE)
        pickPhoto(activity, 0, galleryPhoto(app, "1", 0xff0000))
        pickPhoto(activity, 1, galleryPhoto(app, "2", 0x00ff00))
        add(activity)
        answerDialog(app.getString(R.string.missing_title))
        activity.findViewById<AppCompatEditText>(R.id.titleEditText).setText("lampada a stelo")
        // Typed in lower case; the item sent is expected with its first letter capitalised.
        activity.findViewById<AppCompatEditText>(R.id.descriptionEditText).setText("funziona bene")
        add(activity)
        answerDialog(app.getString(R.string.missing_city))

        // Removing the first photo leaves one; the city comes from the suggestions.
        removePhoto(activity, 0)
        // Two photos were picked and one removed, which leaves one photo plus the empty slot for
        // adding, so the grid holds 2.
        assertEquals(2, photoGrid(activity).adapter!!.itemCount)
        // Typing "Mil" and taking the suggestion sets the city, which reaches the backend as
        // Milano.
        pickCity(activity.findViewById(R.id.autoCompleteCityEditText)!!, "Mil")
        add(activity)
        // Success moves to the my-items pager, matched by class name.
        waitUntil { currentFragment(activity).javaClass.simpleName == "MyItemsPagerFragment" }
        answerDialog(app.getString(R.string.add_item_completed))
        // The pager opens on index 1, the tab for items in review.
        assertEquals(1, currentFragment(activity).requireView().findViewById<ViewPager>(R.id.pager).currentItem)
        waitForTitles(activity, 1, "Lampada a stelo")
        val sent = myItemsToReview(backend).single()
        assertEquals("Funziona bene", sent.description)
        assertEquals("Milano", sent.city.name)
        // Only the photo left after the removal was sent.
        assertEquals(1, sent.images!!.size)

        // The city picked is offered again next time.
        openAddItem(activity)
        // The next form starts with the full suggestion text of the last city picked.
        assertEquals("Milano, MI, Lombardia", activity.findViewById<AppCompatAutoCompleteTextView>(R.id.autoCompleteCityEditText).text.toString())
    }

    @Test
    fun aPermissionGrantedOpensThePickerAndTheGridHoldsAtMostSixPhotos() {
        val activity = launchLoggedIn(backend, app)
        openAddItem(activity)
        // Permission granted from the system's dialog: the picker opens; cancelled, it adds nothing.
        photoSlot(activity, 0).findViewById<ImageView>(R.id.imageView).performClick()
        (currentFragment(activity) as AddItemFragment).onRequestPermissionsResult(700, arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE), intArrayOf(PackageManager.PERMISSION_GRANTED))
        // With the permission granted, the picker starts as a get-content intent.
        val picker = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_GET_CONTENT, picker.action)
        // A cancelled result with no data leaves only the empty slot.
        shadowOf(activity).receiveResult(picker, Activity.RESULT_CANCELED, null)
        settle()
        assertEquals(1, photoGrid(activity).adapter!!.itemCount)

        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE)

        // Each pick gets its own name and value, so the six photos differ.
        for (i in 0 until 6) pickPhoto(activity, i, galleryPhoto(app, "p$i", 0x111111 * (i + 1)))
        // With six photos the grid shows no empty slot, so it holds exactly 6 rather than 7.
        assertEquals(6, photoGrid(activity).adapter!!.itemCount)
        // The sixth slot holds a photo, so its remove button shows.
        assertEquals(View.VISIBLE, photoSlot(activity, 5).findViewById<View>(R.id.removePhotoButton).visibility)
        removePhoto(activity, 2)
        // Removing one photo brings the empty slot back at the end, so the count stays 6 and that
        // last slot has no remove button.
        assertEquals(6, photoGrid(activity).adapter!!.itemCount)
        assertEquals(View.GONE, photoSlot(activity, 5).findViewById<View>(R.id.removePhotoButton).visibility)
    }

    @Test
    fun aRefusedSendShowsTheErrorAndKeepsTheForm() {
        val activity = launchLoggedIn(backend, app)
        openAddItem(activity)
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE)
        pickPhoto(activity, 0, galleryPhoto(app, "1"))
        activity.findViewById<AppCompatEditText>(R.id.titleEditText).setText("Sedia")
        pickCity(activity.findViewById(R.id.autoCompleteCityEditText)!!, "Mil")
        // The backend no longer knows the user, so it refuses the item.
        backend.call("DELETE", "api/v1/users/myself", token = idToken())
        add(activity)
        answerDialog(app.getString(R.string.general_error))
        assertTrue(currentFragment(activity) is AddItemFragment)
        // The spinner is hidden again and the title is kept, so the form can be sent again.
        assertEquals(View.GONE, activity.findViewById<View>(R.id.spinnerLayout).visibility)
        assertEquals("Sedia", activity.findViewById<AppCompatEditText>(R.id.titleEditText).text.toString())
    }
}

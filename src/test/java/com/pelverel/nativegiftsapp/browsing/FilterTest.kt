/*
 * Tests of the explore filter screen. A city must be picked from the suggestions, and applying
 * saves city and distance to StorageManager and narrows explore. Removing the filter restores All
 * Italy, reopening shows the saved filter, and editing the city unpicks it. Extend search steps
 * through each radius. openFilter opens the screen and returns its city field. apply optionally
 * sets the distance spinner and taps apply.
 */
package com.pelverel.nativegiftsapp.browsing

import android.content.DialogInterface
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.widget.AppCompatAutoCompleteTextView
import androidx.appcompat.widget.AppCompatSpinner
import com.pelverel.nativegiftsapp.R
import com.pelverel.nativegiftsapp.StorageManager
import com.pelverel.nativegiftsapp.models.app_models.DistanceFilter
import com.pelverel.nativegiftsapp.testing.BackendStandIn
import com.pelverel.nativegiftsapp.testing.dialogButton
import com.pelverel.nativegiftsapp.testing.dialogMessage
import com.pelverel.nativegiftsapp.testing.exploreTitles
import com.pelverel.nativegiftsapp.testing.launchExplore
import com.pelverel.nativegiftsapp.testing.navController
import com.pelverel.nativegiftsapp.testing.pickSuggestion
import com.pelverel.nativegiftsapp.testing.typeCity
import com.pelverel.nativegiftsapp.testing.rowTitles
import com.pelverel.nativegiftsapp.testing.settle
import com.pelverel.nativegiftsapp.testing.waitUntil
import com.pelverel.nativegiftsapp.views.activities.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FilterTest {
    @get:Rule
    val backend = BackendStandIn()

    private fun openFilter(activity: MainActivity): AppCompatAutoCompleteTextView {
        activity.findViewById<View>(R.id.filterButton)!!.performClick()
        waitUntil { navController(activity).currentDestination?.id == R.id.filterFragment }
        settle(100)
        return activity.findViewById(R.id.autoCompleteCityEditText)!!
    }

    private fun apply(activity: MainActivity, distancePosition: Int? = null) {
        // With no position given, the spinner keeps the selection it already shows.
        distancePosition?.let { activity.findViewById<AppCompatSpinner>(R.id.distanceSpinner)!!.setSelection(it) }
        activity.findViewById<Button>(R.id.applyFilterButton)!!.performClick()
        settle(100)
    }

    private fun text(activity: MainActivity, id: Int) = activity.findViewById<TextView>(id)!!.text.toString()

    @Test
    fun aPickedCityAndDistanceFilterTheItemsAndAreSavedUntilRemoved() {
        val activity = launchExplore()
        val field = openFilter(activity)
        // Applying with an empty field must report a missing city.
        apply(activity)
        assertEquals(activity.getString(R.string.filter_missing_city), dialogMessage())
        dialogButton(DialogInterface.BUTTON_POSITIVE)

        // Typed text that matches a suggestion is not a pick. Apply must ask for a city chosen
        // from the suggestions and stay on the filter screen.
        assertEquals(listOf("Monza, MB, Lombardia"), typeCity(field, "Mo"))
        apply(activity)
        assertEquals(activity.getString(R.string.choose_city_from_suggestions), dialogMessage())
        dialogButton(DialogInterface.BUTTON_POSITIVE)
        assertEquals(R.id.filterFragment, navController(activity).currentDestination?.id)

        pickSuggestion(field)
        assertEquals("Monza, MB, Lombardia", field.text.toString())
        // Spinner position 1 means 25 km, as the label and the saved DistanceFilter(25) confirm.
        apply(activity, distancePosition = 1)
        // Monza (15 km from Milano) at 25 km: the items of Monza and Milano, newest first
        waitUntil { navController(activity).currentDestination?.id == R.id.exploreFragment && exploreTitles(activity).size == 6 }
        assertEquals(listOf("Monitor 22 pollici", "Piante grasse", "Sedie da giardino", "Divano a due posti", "Libri di cucina", "Bicicletta da corsa"), exploreTitles(activity))
        assertEquals("Monza", text(activity, R.id.cityFilterTextView))
        assertEquals("Within 25 km", text(activity, R.id.distanceFilterTextView))
        val saved = StorageManager.getExploreFilter(activity)
        assertEquals("Monza", saved.city?.name)
        assertEquals(DistanceFilter(25), saved.distanceFilter)

        openFilter(activity)
        activity.findViewById<Button>(R.id.removeFilterButton)!!.performClick()
        // Ten or more titles, against six before, shows the filter no longer applies.
        waitUntil { navController(activity).currentDestination?.id == R.id.exploreFragment && exploreTitles(activity).size >= 10 }
        assertEquals("All Italy", text(activity, R.id.cityFilterTextView))
        assertEquals(View.GONE, activity.findViewById<View>(R.id.distanceFilterTextView)!!.visibility)
        assertNull(StorageManager.getExploreFilter(activity).city)
        assertNull(StorageManager.getExploreFilter(activity).distanceFilter)
    }

    @Test
    fun theFilterScreenShowsTheSavedFilterAndEditingItsCityUnpicksIt() {
        val activity = launchExplore()
        var field = openFilter(activity)
        assertEquals(listOf("Milano, MI, Lombardia"), typeCity(field, "Mi"))
        pickSuggestion(field)
        apply(activity, distancePosition = 4)
        waitUntil { navController(activity).currentDestination?.id == R.id.exploreFragment }
        assertEquals("Within 200 km", text(activity, R.id.distanceFilterTextView))
        assertEquals(DistanceFilter(200), StorageManager.getExploreFilter(activity).distanceFilter)

        field = openFilter(activity)
        assertEquals("Milano, MI, Lombardia", field.text.toString())
        assertEquals(4, activity.findViewById<AppCompatSpinner>(R.id.distanceSpinner)!!.selectedItemPosition)
        // Any edit clears a picked city entirely. A second apply then reports a missing city
        // instead of using the old pick.
        field.text.append("x")
        assertEquals("", field.text.toString())
        apply(activity)
        assertEquals(activity.getString(R.string.filter_missing_city), dialogMessage())
    }

    @Test
    fun extendSearchWidensTheRadiusStepByStepUpToAllItaly() {
        val activity = launchExplore()
        val field = openFilter(activity)
        typeCity(field, "Or")
        pickSuggestion(field)
        // Position 0 limits results to the city itself. With that, explore shows no items and the
        // empty layout appears.
        apply(activity, distancePosition = 0)
        waitUntil { navController(activity).currentDestination?.id == R.id.exploreFragment && exploreTitles(activity).isEmpty() }
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.noItemsFoundLayout)!!.visibility)
        assertEquals("In the city", text(activity, R.id.distanceFilterTextView))

        // Orgosolo has no item within 200 km
        for ((offer, shown) in listOf(25 to "Within 25 km", 50 to "Within 50 km", 100 to "Within 100 km", 200 to "Within 200 km")) {
            waitUntil { text(activity, R.id.extendSearch) == "Search within $offer km" }
            activity.findViewById<View>(R.id.extendSearch)!!.performClick()
            waitUntil { text(activity, R.id.distanceFilterTextView) == shown }
        }
        // After 200 km, the last offer drops the city filter, both from the labels and from
        // storage.
        waitUntil { text(activity, R.id.extendSearch) == "Search in all Italy" }
        activity.findViewById<View>(R.id.extendSearch)!!.performClick()
        // The first row title shows that items are loaded again, newest first.
        waitUntil { rowTitles(activity).firstOrNull() == "Monitor 22 pollici" }
        assertEquals("All Italy", text(activity, R.id.cityFilterTextView))
        assertEquals(View.GONE, activity.findViewById<View>(R.id.noItemsFoundLayout)!!.visibility)
        assertNull(StorageManager.getExploreFilter(activity).city)
    }
}

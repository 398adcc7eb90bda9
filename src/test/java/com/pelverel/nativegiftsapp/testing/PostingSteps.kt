package com.pelverel.nativegiftsapp.testing

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.MotionEvent
import android.view.View
import android.widget.AutoCompleteTextView
import android.widget.ImageView
import android.widget.ListPopupWindow
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.navigation.Navigation
import androidx.navigation.fragment.NavHostFragment
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.gson.Gson
import com.pelverel.nativegiftsapp.R
import com.pelverel.nativegiftsapp.models.api.APIService
import com.pelverel.nativegiftsapp.models.api.GetMyItemsResponse
import com.pelverel.nativegiftsapp.models.api.GetMyItemsToReviewResponse
import com.pelverel.nativegiftsapp.views.activities.MainActivity
import com.pelverel.nativegiftsapp.views.fragments.MyAccountFragment
import com.pelverel.nativegiftsapp.views.fragments.MyItemsPagerFragment
import kotlinx.coroutines.runBlocking
import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody
import org.junit.Assert.assertEquals
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.awt.image.BufferedImage
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import javax.imageio.ImageIO

// Steps of the posting tests (add item, my items, details, edit).

/** A real small PNG of one colour. */
fun pngBytes(rgb: Int): ByteArray {
    val image = BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB)
    for (x in 0 until 8) for (y in 0 until 8) image.setRGB(x, y, rgb)
    return ByteArrayOutputStream().also { ImageIO.write(image, "png", it) }.toByteArray()
}

/** A content Uri the gallery would hand back, serving a real PNG through the ContentResolver. */
fun galleryPhoto(context: Context, name: String, rgb: Int = 0x3366cc): Uri {
    val uri = Uri.parse("content://media/external/images/media/$name")
    val bytes = pngBytes(rgb)
    shadowOf(context.contentResolver).registerInputStreamSupplier(uri) { ByteArrayInputStream(bytes) }
    return uri
}

/**
 * Launches the app logged in as a new user, after [before] (run as that user: e.g. posting items),
 * once explore shows; returns the activity.
 */
fun launchLoggedIn(backend: BackendStandIn, context: Context, before: () -> Unit = {}): MainActivity {
    logIn(backend, context)
    before()
    val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    waitUntil { navController(activity).currentDestination?.id == R.id.exploreFragment }
    return activity
}

/**
 * Opens the my-items pager: on Published from the account tab's my-items row, on In review as the
 * add flow does (MainActivity.goToMyItemsToReviewFragment).
 */
fun openMyItems(activity: MainActivity, destination: String) {
    if (destination == "MY_ITEMS") {
        activity.findViewById<View>(R.id.myAccountFragment)!!.performClick()
        waitUntil { currentFragment(activity) is MyAccountFragment && currentFragment(activity).view != null }
        currentFragment(activity).requireView().findViewById<View>(R.id.myItemsLayout).performClick()
    } else {
        activity.goToMyItemsToReviewFragment()
    }
    waitUntil { currentFragment(activity) is MyItemsPagerFragment && currentFragment(activity).view != null }
}

/** The view of the pager's page [index] (0 published, 1 in review). */
fun myItemsPage(activity: MainActivity, index: Int): View {
    val pager = currentFragment(activity)
    val page = pager.childFragmentManager.fragments.first { it.javaClass.simpleName == if (index == 0) "MyItemsPageFragment" else "MyItemsToReviewPageFragment" }
    return page.requireView()
}

/** The row views of a list, in adapter order, laid out tall enough to hold them all. */
fun rows(list: RecyclerView): List<View> {
    list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
    list.layout(0, 0, 480, 4000)
    return (0 until list.adapter!!.itemCount).mapNotNull { list.findViewHolderForAdapterPosition(it)?.itemView }
}

/** Titles shown by the rows of a list. */
fun shownTitles(list: RecyclerView) = rows(list).mapNotNull { it.findViewById<TextView>(R.id.titleTextView)?.text?.toString() }

/** Taps the row titled [title] on the pager's page [index] and waits for its details. */
fun openRow(activity: MainActivity, index: Int, title: String) {
    rows(myItemsPage(activity, index).findViewById(R.id.itemsRecyclerView)!!).first { it.findViewById<TextView>(R.id.titleTextView).text == title }.performClick()
    waitUntil { currentFragment(activity).view?.findViewById<TextView>(R.id.titleTextView)?.text == title }
}

/** The photo grid of the add and edit screens. */
fun photoGrid(activity: MainActivity): RecyclerView = activity.findViewById(R.id.photosGridView)!!

/** Taps the photo grid's slot [index] (the placeholder) and answers the gallery picker with [uri]. */
fun pickPhoto(activity: MainActivity, index: Int, uri: Uri) {
    val count = photoGrid(activity).adapter!!.itemCount
    photoSlot(activity, index).findViewById<ImageView>(R.id.imageView).performClick()
    val request = shadowOf(activity).nextStartedActivityForResult
    assertEquals(Intent.ACTION_GET_CONTENT, request.intent.action)
    assertEquals("image/*", request.intent.type)
    shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(uri))
    waitUntil { photoGrid(activity).adapter!!.itemCount == minOf(count + 1, 6) }
}

/** Taps the remove button of the photo in slot [index]. */
fun removePhoto(activity: MainActivity, index: Int) =
    photoSlot(activity, index).findViewById<ImageView>(R.id.removePhotoButton).performClick()

/** The grid's slot [index] (a removed one may still be a child while it animates away). */
fun photoSlot(activity: MainActivity, index: Int): View = rows(photoGrid(activity))[index]

/** Waits until the page [index] lists exactly [titles]. */
fun waitForTitles(activity: MainActivity, index: Int, vararg titles: String) =
    waitUntil { shownTitles(myItemsPage(activity, index).findViewById(R.id.itemsRecyclerView)!!) == titles.toList() }

/**
 * Sends an item to review as the signed-in user, with [photos] photos, through the app's API
 * client; with [approve] the operator publishes it. Returns the id (of the item if approved).
 */
fun postItem(backend: BackendStandIn, title: String, photos: Int = 1, approve: Boolean = false, itemToUpdateId: Int? = null): Int {
    val update = itemToUpdateId?.let { ",\"item_to_update\":{\"id\":$it}" } ?: ""
    val item = MultipartBody.Part.createFormData("item", "{\"title\":\"$title\",\"description\":\"About $title\",\"city\":{\"id\":1}$update}")
    val images = (0 until 6).map { i ->
        if (i < photos) MultipartBody.Part.createFormData("itemImage$i", "itemImage$i", RequestBody.create(MediaType.parse("image/*"), pngBytes(0x202020 * (i + 1)))) else null
    }
    val id = runBlocking { APIService().postItemToReview(idToken(), item, images[0], images[1], images[2], images[3], images[4], images[5]) }.payload!!.id
    if (!approve) return id
    return Regex("\"id\":(\\d+)").find(backend.call("POST", "operator/itemstoreview/$id/approve"))!!.groupValues[1].toInt()
}

fun myItems(backend: BackendStandIn) = Gson().fromJson(backend.call("GET", "api/v2/users/myself/items", token = idToken()), GetMyItemsResponse::class.java).payload!!

fun myItemsToReview(backend: BackendStandIn) = Gson().fromJson(backend.call("GET", "api/v2/users/myself/itemstoreview", token = idToken()), GetMyItemsToReviewResponse::class.java).payload!!

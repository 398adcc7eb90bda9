/*
 * Validates edits to an item under review, then sends them to the backend as one multipart request
 * on a background coroutine, reporting outcomes through LiveData flags. saveItemToReviewChanges
 * checks images, title and city in that order and stops at the first gap. It then fetches a fresh
 * Firebase ID token, serializes the text fields with Gson into an "item" part and turns up to six
 * bitmaps into JPEG file parts via createImageFormData. Token failures are split into network and
 * general errors, and any other exception becomes a general error.
 */
package com.pelverel.nativegiftsapp.viewmodels

import android.content.Context
import android.graphics.Bitmap
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.google.android.gms.tasks.Tasks
import com.google.firebase.FirebaseNetworkException
import com.google.firebase.auth.FirebaseAuth
import com.google.gson.Gson
import com.pelverel.nativegiftsapp.models.api.APIService
import com.pelverel.nativegiftsapp.models.api.PostItemToReviewBodyRequest
import com.pelverel.nativegiftsapp.models.app_models.City
import com.pelverel.nativegiftsapp.models.app_models.ItemToReview
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.util.concurrent.ExecutionException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody

class EditItemToReviewViewModel : ViewModel() {
    private val auth = FirebaseAuth.getInstance()
    private val api = APIService()
    val missingTitle = MutableLiveData<Boolean>()
    val missingCity = MutableLiveData<Boolean>()
    val missingImage = MutableLiveData<Boolean>()
    val networkError = MutableLiveData<Boolean>()
    val generalError = MutableLiveData<Boolean>()
    val isProcessing = MutableLiveData<Boolean>()
    val done = MutableLiveData<Boolean>()

    // Writes the bitmap as JPEG into the cache dir and wraps it as a multipart part
    private fun createImageFormData(
        context: Context,
        bitmap: Bitmap,
        name: String
    ): MultipartBody.Part {
        // The part name doubles as the cache file name, so calls for the same index reuse one
        // file; createNewFile leaves an existing file in place and FileOutputStream then
        // overwrites its contents.
        val file = File(context.cacheDir, name)
        file.createNewFile()
        val bos = ByteArrayOutputStream()
        // JPEG quality is 80 out of 100, and the bytes are buffered in memory before being written
        // to the file.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 80, bos)
        val bo = bos.toByteArray()
        val fos = FileOutputStream(file)
        fos.write(bo)
        fos.flush()
        fos.close()
        val requestFile = RequestBody.create(MediaType.parse("image/*"), file)
        // The same name serves as the form field name and as the file name sent in the part.
        return MultipartBody.Part.createFormData(name, file.name, requestFile)
    }

    fun saveItemToReviewChanges(
        context: Context,
        originalItemToReview: ItemToReview,
        newImages: ArrayList<Bitmap>?,
        newTitle: String,
        newCity: City?,
        newDescription: String
    ) {
        viewModelScope.launch(Dispatchers.IO) {
            try {
                // After this check the compiler treats newImages as non-null, which the size
                // checks below rely on.
                if (newImages.isNullOrEmpty()) {
                    missingImage.postValue(true)
                    return@launch
                }
                if (newTitle.isBlank()) {
                    missingTitle.postValue(true)
                    return@launch
                }
                if (newCity === null) {
                    missingCity.postValue(true)
                    return@launch
                }
                isProcessing.postValue(true)
                // getIdToken(true) forces a token refresh, and the blocking await keeps the rest
                // of the flow sequential on the IO thread.
                val idToken =
                    Tasks.await(auth.currentUser!!.getIdToken(true)).token!!
                // newCity is smart-cast to non-null here, and itemToUpdate from the original item
                // is sent alongside the edited fields.
                val jsonData = Gson().toJson(
                    PostItemToReviewBodyRequest(
                        newTitle,
                        newDescription,
                        newCity,
                        originalItemToReview.itemToUpdate
                    )
                )
                // Each slot gets one optional part: with three bitmaps, image0 to image2 are built
                // and image3 to image5 stay null, and bitmaps past the sixth are not sent.
                val image0 =
                    if (newImages.size > 0)
                        createImageFormData(context, newImages[0], "itemImage0")
                    else null
                val image1 =
                    if (newImages.size > 1)
                        createImageFormData(context, newImages[1], "itemImage1")
                    else null
                val image2 =
                    if (newImages.size > 2)
                        createImageFormData(context, newImages[2], "itemImage2")
                    else null
                val image3 =
                    if (newImages.size > 3)
                        createImageFormData(context, newImages[3], "itemImage3")
                    else null
                val image4 =
                    if (newImages.size > 4)
                        createImageFormData(context, newImages[4], "itemImage4")
                    else null
                val image5 =
                    if (newImages.size > 5)
                        createImageFormData(context, newImages[5], "itemImage5")
                    else null
                api.updateItemToReview(
                    idToken,
                    originalItemToReview.id,
                    MultipartBody.Part.createFormData("item", jsonData),
                    image0,
                    image1,
                    image2,
                    image3,
                    image4,
                    image5
                )
                isProcessing.postValue(false)
                done.postValue(true)
            } catch (e: ExecutionException) {
                isProcessing.postValue(false)
                // Failures of the awaited token task arrive wrapped in ExecutionException, and its
                // cause decides between the network flag and the general flag.
                if (e.cause is FirebaseNetworkException) {
                    networkError.postValue(true)
                } else {
                    generalError.postValue(true)
                }
            } catch (e: Exception) {
                // Any other exception, including one raised while writing an image file or calling
                // the API, clears processing and ends as a general error.
                isProcessing.postValue(false)
                generalError.postValue(true)
            }
        }
    }
}

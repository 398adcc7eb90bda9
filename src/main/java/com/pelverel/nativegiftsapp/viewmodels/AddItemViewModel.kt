/*
 * Validates a new or edited gift item on a background coroutine, then uploads it as one multipart
 * request holding the item as JSON plus up to six JPEG images. Results reach the UI only through
 * LiveData flags, set with postValue because the work runs on the IO dispatcher. Checks run on
 * images, then title, then city, and isProcessing turns on only after all pass. A Firebase ID
 * token is fetched before the upload, and failures are split into network and general errors.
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
import com.pelverel.nativegiftsapp.models.app_models.Item
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.util.concurrent.ExecutionException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody

open class AddItemViewModel : ViewModel() {
    private val auth : FirebaseAuth = FirebaseAuth.getInstance()
    private val api : APIService = APIService()

    val missingTitle       : MutableLiveData<Boolean> = MutableLiveData<Boolean>()
    val missingCity        : MutableLiveData<Boolean> = MutableLiveData<Boolean>()
    val missingImage       : MutableLiveData<Boolean> = MutableLiveData<Boolean>()

    val networkError : MutableLiveData<Boolean> = MutableLiveData<Boolean>()
    val generalError : MutableLiveData<Boolean> = MutableLiveData<Boolean>()

    val isProcessing : MutableLiveData<Boolean> = MutableLiveData<Boolean>()
    val done         : MutableLiveData<Boolean> = MutableLiveData<Boolean>()

    // Writes the bitmap as JPEG into the cache dir and wraps the file in a multipart part
    private fun createImageFormData(context : Context, bitmap: Bitmap, name: String) : MultipartBody.Part {
        val file = File(context.cacheDir, name)
        // createNewFile leaves an existing file in place and FileOutputStream then overwrites its
        // contents, so reusing a name such as itemImage0 replaces the earlier cached image.
        file.createNewFile()

        val bos = ByteArrayOutputStream()
        bitmap.compress(Bitmap.CompressFormat.JPEG, 80, bos)
        val bArray = bos.toByteArray()
        val fos = FileOutputStream(file)

        fos.write(bArray)
        fos.flush()
        fos.close()

        val reqFile = RequestBody.create(MediaType.parse("image/*"), file)
        return MultipartBody.Part.createFormData(name, file.name, reqFile)
    }

    fun addItem(context : Context, images : ArrayList<Bitmap>?, title : String, city : City?, description : String, itemToUpdate : Item? = null) {
        viewModelScope.launch(Dispatchers.IO) {
            try {
                // Each check returns from the coroutine, so with no images and a blank title only
                // missingImage is posted; description is never checked.
                if (images == null || images.isEmpty()) {
                    missingImage.postValue(true)
                    return@launch
                }

                if (title.isBlank()) {
                    missingTitle.postValue(true)
                    return@launch
                }

                if (city == null) {
                    missingCity.postValue(true)
                    return@launch
                }

                isProcessing.postValue(true)

                // Tasks.await blocks this IO thread until Firebase returns a freshly forced ID
                // token, and a failure there arrives as ExecutionException. The !! calls throw if
                // no user is signed in, which lands in the general error branch.
                val token : String = Tasks.await(auth.currentUser!!.getIdToken(true)).token!!
                val itemJson : String = Gson().toJson(PostItemToReviewBodyRequest(title, description, city, itemToUpdate))
                // Each of up to six images is sent as its own optional part
                val image0 = if (images.size > 0) createImageFormData(context, images[0], "itemImage0") else null
                val image1 = if (images.size > 1) createImageFormData(context, images[1], "itemImage1") else null
                val image2 = if (images.size > 2) createImageFormData(context, images[2], "itemImage2") else null
                val image3 = if (images.size > 3) createImageFormData(context, images[3], "itemImage3") else null
                val image4 = if (images.size > 4) createImageFormData(context, images[4], "itemImage4") else null
                // Images beyond the sixth are not sent; for a list of three, image3 to image5 stay
                // null.
                val image5 = if (images.size > 5) createImageFormData(context, images[5], "itemImage5") else null

                val itemPart = MultipartBody.Part.createFormData("item", itemJson)
                api.postItemToReview(token, itemPart, image0, image1, image2, image3, image4, image5)

                isProcessing.postValue(false)
                done.postValue(true)
            } catch (e : ExecutionException) {
                isProcessing.postValue(false)
                if (e.cause is FirebaseNetworkException)
                    networkError.postValue(true)
                else
                    generalError.postValue(true)
            } catch (e : Exception) {
                isProcessing.postValue(false)
                generalError.postValue(true)
            }
        }
    }
}

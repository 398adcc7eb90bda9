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

/**
 * Sends the changes to a published item for review, as a new item to review whose item_to_update
 * is the edited item. The published item stays as it is until the review approves the changes.
 */
class EditItemViewModel : ViewModel() {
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
    private fun createImageFormData(c : Context, bitmap: Bitmap, name: String) : MultipartBody.Part {
        val file = File(c.cacheDir, name)
        file.createNewFile()

        val bos = ByteArrayOutputStream()
        bitmap.compress(Bitmap.CompressFormat.JPEG, 80, bos)
        val fos = FileOutputStream(file)
        fos.write(bos.toByteArray())
        fos.flush()
        fos.close()

        val reqFile = RequestBody.create(MediaType.parse("image/*"), file)
        // The form field name and the file name are both the given name, e.g. "itemImage0".
        return MultipartBody.Part.createFormData(name, file.name, reqFile)
    }

    fun saveItemChanges(context : Context, item : Item, images : ArrayList<Bitmap>?, title : String, city : City?, description : String) {
        viewModelScope.launch(Dispatchers.IO) {
            try {
                // Checks run in order: image, title, city, as when adding an item.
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

                val token : String = Tasks.await(auth.currentUser!!.getIdToken(true)).token!!
                val jItem : String = Gson().toJson(PostItemToReviewBodyRequest(title, description, city, item))
                // Up to six images, one optional part each; unused slots stay null and are not sent.
                val image0 = if (images.size > 0) createImageFormData(context, images[0], "itemImage0") else null
                val image1 = if (images.size > 1) createImageFormData(context, images[1], "itemImage1") else null
                val image2 = if (images.size > 2) createImageFormData(context, images[2], "itemImage2") else null
                val image3 = if (images.size > 3) createImageFormData(context, images[3], "itemImage3") else null
                val image4 = if (images.size > 4) createImageFormData(context, images[4], "itemImage4") else null
                val image5 = if (images.size > 5) createImageFormData(context, images[5], "itemImage5") else null

                val itemB = MultipartBody.Part.createFormData("item", jItem)
                api.postItemToReview(token, itemB, image0, image1, image2, image3, image4, image5)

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

/*
 * Loads and deletes the signed-in user's own items through the backend API, and exposes the list,
 * a busy flag and two error flags as LiveData. The work runs in viewModelScope on Dispatchers.IO,
 * so it is cancelled when the ViewModel is cleared, and every update goes through postValue. Each
 * request is authorised with an ID token fetched with forced refresh. After a successful delete,
 * the list is fetched again.
 */
package com.pelverel.nativegiftsapp.viewmodels

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.google.android.gms.tasks.Tasks
import com.google.firebase.FirebaseNetworkException
import com.google.firebase.auth.FirebaseAuth
import com.pelverel.nativegiftsapp.models.api.APIService
import com.pelverel.nativegiftsapp.models.app_models.Item
import java.net.SocketTimeoutException
import java.util.concurrent.ExecutionException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class MyItemsViewModel(application: Application): AndroidViewModel(application) {
    private val auth= FirebaseAuth.getInstance()
    private val api= APIService()
    /**
     * This stays unset until a fetch succeeds; this class only ever sets the error flags to true
     * and never resets them.
     */
    val items= MutableLiveData<ArrayList<Item>>()
    val networkError= MutableLiveData<Boolean>()
    val generalError= MutableLiveData<Boolean>()
    val isProcessing= MutableLiveData<Boolean>()
    init {
        // Without a verified email, no request is made at construction and nothing is posted to
        // any field.
        if(auth.currentUser!=null&&auth.currentUser!!.isEmailVerified){
                fetchFromBackend()
        }
    }
    fun fetchFromBackend(){
        viewModelScope.launch(Dispatchers.IO){
            try{
                isProcessing.postValue(true)
                // getIdToken(true) forces a refresh, so a network failure can surface here as well
                // as in the API call.
                val idToken= auth.currentUser?.let { Tasks.await(it.getIdToken(true)).token }?: throw NullPointerException()
                val response= api.getMyItems(idToken)
                isProcessing.postValue(false)
                items.postValue(response.payload)
            }catch (e: Exception){
                // The busy flag is cleared before the error is classified, so the indicator stops
                // whatever the failure was. A timeout, or a FirebaseNetworkException behind an
                // ExecutionException, counts as a network error; anything else counts as a general
                // error.
                isProcessing.postValue(false)
                when(e) {
                    is SocketTimeoutException -> {
                        networkError.postValue(true)
                    }
                    is ExecutionException -> if (e.cause is FirebaseNetworkException) {
                        networkError.postValue(true)
                    } else {
                        generalError.postValue(true)
                    }
                    else -> {
                        generalError.postValue(true)
                    }
                }
            }
        }
    }
    fun deleteItem(itemId: Int){
        viewModelScope.launch(Dispatchers.IO){
            try{
                isProcessing.postValue(true)
                val idToken= auth.currentUser?.let { Tasks.await(it.getIdToken(true)).token }?: throw NullPointerException()
                api.deleteItem(idToken,itemId)
                // If deleteItem throws, this reload is skipped and the list keeps its old
                // contents.
                fetchFromBackend()
            }catch (e: Exception){
                isProcessing.postValue(false)
                when(e) {
                    is SocketTimeoutException -> {
                        networkError.postValue(true)
                    }
                    is ExecutionException -> if (e.cause is FirebaseNetworkException) {
                        networkError.postValue(true)
                    } else {
                        generalError.postValue(true)
                    }
                    else -> {
                        generalError.postValue(true)
                    }
                }
            }
        }
    }
}

/*
 * Holds the signed-in user's list of items to review as LiveData, and loads or deletes them
 * through the backend API on the IO dispatcher. Each call first gets a freshly refreshed Firebase
 * ID token and then calls the API. Results and failures reach observers only through postValue on
 * the four LiveData fields. A deletion reloads the list by chaining into fetchFromBackend.
 */
package com.pelverel.nativegiftsapp.viewmodels

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.google.android.gms.tasks.Tasks
import com.google.firebase.FirebaseNetworkException
import com.google.firebase.auth.FirebaseAuth
import com.pelverel.nativegiftsapp.models.api.APIService
import com.pelverel.nativegiftsapp.models.app_models.ItemToReview
import java.net.SocketTimeoutException
import java.util.concurrent.ExecutionException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class MyItemsToReviewViewModel: ViewModel() {
    private val auth= FirebaseAuth.getInstance()
    private val api= APIService()
    val items= MutableLiveData<ArrayList<ItemToReview>>()
    val networkError= MutableLiveData<Boolean>()
    val generalError= MutableLiveData<Boolean>()
    val isProcessing= MutableLiveData<Boolean>()
    /**
     * The first load runs only for a signed-in user with a verified email; otherwise the list
     * stays unset until fetchFromBackend is called.
     */
    init {
        if(auth.currentUser!=null&&auth.currentUser!!.isEmailVerified){
            fetchFromBackend()
        }
    }
    fun fetchFromBackend(){
        viewModelScope.launch(Dispatchers.IO){
            try{
                isProcessing.postValue(true)
                // Tasks.await blocks this IO thread until the token refresh finishes. With no
                // signed-in user, the NullPointerException falls into the catch and is reported as
                // a general error.
                val idToken= auth.currentUser?.let { Tasks.await(it.getIdToken(true)).token }?: throw NullPointerException()
                val response= api.getMyItemsToReview(idToken)
                isProcessing.postValue(false)
                items.postValue(response.payload)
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
    fun deleteItemToReview(itemToReviewId: Int){
        viewModelScope.launch(Dispatchers.IO){
            try{
                isProcessing.postValue(true)
                val idToken= auth.currentUser?.let { Tasks.await(it.getIdToken(true)).token }?: throw NullPointerException()
                api.deleteItemToReview(idToken,itemToReviewId)
                // This launches a separate coroutine, so isProcessing stays true from here until
                // that reload posts false.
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

/*
 * Loads one item by itemId as soon as the ViewModel is created and publishes it through item. The
 * backend call carries a freshly refreshed Firebase ID token. isProcessing brackets the load. A
 * Firebase network failure sets networkError, and anything else sets generalError. getItem is
 * private and called only from init, so each instance loads once.
 */
package com.pelverel.nativegiftsapp.viewmodels

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.google.android.gms.tasks.Tasks
import com.google.firebase.FirebaseNetworkException
import com.google.firebase.auth.FirebaseAuth
import com.pelverel.nativegiftsapp.models.api.APIService
import com.pelverel.nativegiftsapp.models.app_models.Item
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import java.util.concurrent.ExecutionException

class MyItemDeatilsViewModel(val itemId : Int) : ViewModel(){

    private val api = APIService()
    private val auth = FirebaseAuth.getInstance()

    //uiData
    val networkError = MutableLiveData<Boolean>()
    val generalError = MutableLiveData<Boolean>()
    val isProcessing = MutableLiveData<Boolean>()

    //data
    val item = MutableLiveData<Item>()

    init {
        getItem()
    }

    private fun getItem() {
        viewModelScope.launch(Dispatchers.IO) {
            try {
                isProcessing.postValue(true)
                //Get Token
                val fbToken = Tasks.await(auth.currentUser!!.getIdToken(true)).token
                // A null token fails the !! check and is reported as generalError.
                val result = api.getItem(fbToken!!, itemId)

                //Salvo dati
                item.postValue(result.payload)

                isProcessing.postValue(false)

            } catch (e: Exception) {
                isProcessing.postValue(false)
                // Unlike logout in MyAccountViewModel, a SocketTimeoutException is not treated as
                // a network error here and becomes generalError.
                when (e) {
                    is ExecutionException -> if (e.cause is FirebaseNetworkException) networkError.postValue(true) else generalError.postValue(true)
                    else -> generalError.postValue(true)
                }
            }
        }
    }

}

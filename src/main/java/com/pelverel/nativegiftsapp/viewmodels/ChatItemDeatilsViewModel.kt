/*
 * Loads the item with the given itemId as soon as the view model is created. It gets a fresh ID
 * token for the signed-in user and sends it with the id to the API. It reports the result through
 * LiveData: isProcessing is set around the request, and either item or an error flag is posted.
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

import java.util.concurrent.ExecutionException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class ChatItemDeatilsViewModel(val itemId: Int) : ViewModel() {
    private val api=APIService()
    private val auth=FirebaseAuth.getInstance()
    val networkError=MutableLiveData<Boolean>()
    val generalError=MutableLiveData<Boolean>()
    val isProcessing=MutableLiveData<Boolean>()
    val item=MutableLiveData<Item>()

    init {
        loadItem()
    }

    /**
     * The work runs on Dispatchers.IO, so every update uses postValue. A missing user or a null
     * token throws at the !! and is reported through generalError.
     */
    private fun loadItem() {
        viewModelScope.launch(Dispatchers.IO) {
            try {
                isProcessing.postValue(true)
                val currentUser=auth.currentUser!!
                val token=Tasks.await(currentUser.getIdToken(true)).token!!
                val response=api.getItem(token,itemId)

                item.postValue(response.payload)
                isProcessing.postValue(false)
            }catch (e:ExecutionException){
                isProcessing.postValue(false)
                // Tasks.await wraps a failed token task in an ExecutionException; its cause
                // separates Firebase network failures from other errors.
                if (e.cause is FirebaseNetworkException){
                    networkError.postValue(true)
                }else{
                    generalError.postValue(true)
                }
            }catch (e:Exception){
                isProcessing.postValue(false)
                generalError.postValue(true)
            }
        }
    }
}

/*
 * Changes the signed-in user's username on the server, then saves the same change to the locally
 * stored user. A blank name is rejected without any request. Otherwise the code gets a fresh ID
 * token and sends a User that carries only the username. Afterwards it saves a copy of the stored
 * user with the new name. The outcome is reported through LiveData flags: done on success,
 * emptyUsername or one of the error flags otherwise, with isProcessing set around the work.
 */
package com.pelverel.nativegiftsapp.viewmodels

import android.app.Application

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope

import com.google.android.gms.tasks.Tasks
import com.google.firebase.FirebaseNetworkException
import com.google.firebase.auth.FirebaseAuth
import com.pelverel.nativegiftsapp.StorageManager
import com.pelverel.nativegiftsapp.models.api.APIService
import com.pelverel.nativegiftsapp.models.app_models.User

import java.util.concurrent.ExecutionException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import retrofit2.HttpException

class ChoseUsernameAndPhotoViewModel(application: Application):AndroidViewModel(application) {
    private val api=APIService()
    private val auth=FirebaseAuth.getInstance()
    val networkError=MutableLiveData<Boolean>()
    val generalError=MutableLiveData<Boolean>()
    val isProcessing=MutableLiveData<Boolean>()
    val emptyUsername=MutableLiveData<Boolean>()
    val done=MutableLiveData<Boolean>()

    fun updateUser(username:String){
        // isBlank rejects both "" and whitespace-only input such as "   ".
        if (username.isBlank()){
            emptyUsername.postValue(true)
        }else{
            viewModelScope.launch(Dispatchers.IO) {
                try {
                    isProcessing.postValue(true)
                    val currentUser=auth.currentUser!!
                    val token=Tasks.await(currentUser.getIdToken(true)).token!!
                    // Only username is filled in; id, profileImageURL and email are sent as null.
                    val user=User(
                        id = null,
                        username = username,
                        profileImageURL = null,
                        email = null
                    )
                    api.putUser(token,user)

                    // The local copy is updated only after putUser returns without throwing, so a
                    // failed request leaves the stored user unchanged. If no user is stored, the
                    // !! throws and generalError is posted after the server update has already
                    // succeeded.
                    val olduser=StorageManager.getUser(getApplication())
                    val newUserCopy=olduser!!.copy()
                    newUserCopy.username=username
                    StorageManager.saveUser(getApplication(),newUserCopy)

                    done.postValue(true)
                    isProcessing.postValue(false)
                }catch (e:HttpException){
                    // Retrofit's HttpException carries a non-success HTTP response and is reported
                    // as a general error, not a network one.
                    isProcessing.postValue(false)
                    generalError.postValue(true)
                }catch (e:ExecutionException){
                    isProcessing.postValue(false)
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
}

/*
 * Loads the signed-in user's profile from the API when created, and lets the screen rename that
 * user, exposing the results through LiveData. Both operations run on the IO dispatcher and follow
 * the same steps: get a freshly refreshed Firebase ID token, call the API, save the result through
 * StorageManager, then post it to user. isProcessing is set to true before each call and back to
 * false on every exit path. A token failure caused by FirebaseNetworkException posts true to
 * networkError; any other failure posts true to generalError.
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

class MyProfileViewModel(application: Application) : AndroidViewModel(application) {
    val networkError: MutableLiveData<Boolean> = MutableLiveData<Boolean>()
    val generalError: MutableLiveData<Boolean> = MutableLiveData<Boolean>()
    private val api: APIService = APIService()
    private val auth: FirebaseAuth = FirebaseAuth.getInstance()
    val isProcessing: MutableLiveData<Boolean> = MutableLiveData<Boolean>()
    val user = MutableLiveData<User>()
    fun getUserDetail() {
        viewModelScope.launch(Dispatchers.IO) {
            try {
                isProcessing.postValue(true)
                // A null current user makes this throw NullPointerException, which the generic
                // catch turns into generalError.
                val currentUser = auth.currentUser!!
                // Passing true forces a token refresh, and Tasks.await blocks this IO thread,
                // wrapping task failures in ExecutionException.
                val token = Tasks.await(currentUser.getIdToken(true)).token
                val response = api.getUser(token!!).payload!!
                StorageManager.saveUser(getApplication(), response)
                user.postValue(response)
                isProcessing.postValue(false)
            } catch (e: ExecutionException) {
                isProcessing.postValue(false)
                val cause = e.cause
                // Only Firebase network failures are reported separately; any other cause counts
                // as a general error.
                if (cause is FirebaseNetworkException)
                    networkError.postValue(true)
                else
                    generalError.postValue(true)
            } catch(ex: Exception) {
                isProcessing.postValue(false)
                generalError.postValue(true)
            }
        }
    }
    fun updateUser(username: String) {
        viewModelScope.launch(Dispatchers.IO) {
            try {
                isProcessing.postValue(true)
                val currentUser = auth.currentUser!!
                val token = Tasks.await(currentUser.getIdToken(true)).token
                // Sends a User carrying only the new username, with its other fields null.
                api.putUser(token!!, User(null, username, null, null))
                // Depends on getUserDetail having already posted a user; if not, the !! throws and
                // generalError is posted.
                val userCopy = user.value!!.copy()
                userCopy.username = username
                StorageManager.saveUser(getApplication(), userCopy)
                user.postValue(userCopy)
                isProcessing.postValue(false)
            } catch (e: HttpException) {
                isProcessing.postValue(false)
                generalError.postValue(true)
            } catch (e: ExecutionException) {
                isProcessing.postValue(false)
                val cause = e.cause
                if (cause is FirebaseNetworkException)
                    networkError.postValue(true)
                else
                    generalError.postValue(true)
            } catch(ex: Exception) {
                isProcessing.postValue(false)
                generalError.postValue(true)
            }
        }
    }
    /**
     * Loading starts as soon as the view model is created, so observers never have to trigger it.
     */
    init {
        getUserDetail()
    }
}

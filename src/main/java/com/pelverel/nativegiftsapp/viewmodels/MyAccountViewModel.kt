/*
 * Logs the user out on an IO coroutine. It gets a fresh ID token, asks the backend to delete the
 * FCM token, signs out of Firebase and Google, clears local storage and notifications, then sets
 * logoutSucceeded. isProcessing is raised before the work and lowered on both success and failure.
 * The token must be read before auth.signOut(), since currentUser is needed to obtain it.
 */
package com.pelverel.nativegiftsapp.viewmodels

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.gms.tasks.Tasks
import com.google.firebase.FirebaseNetworkException
import com.google.firebase.auth.FirebaseAuth
import com.pelverel.nativegiftsapp.StorageManager
import com.pelverel.nativegiftsapp.models.api.APIService
import com.pelverel.nativegiftsapp.os.NotificationHelper
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import java.net.SocketTimeoutException
import java.util.concurrent.ExecutionException

class MyAccountViewModel(application: Application) : AndroidViewModel(application) {

    private val auth = FirebaseAuth.getInstance()
    private val api = APIService()

    //uiData
    val logoutSucceeded = MutableLiveData<Boolean>()
    val isProcessing = MutableLiveData<Boolean>()
    val networkError = MutableLiveData<Boolean>()
    val generalError = MutableLiveData<Boolean>()

    fun logout(googleSignInClient: GoogleSignInClient){
        viewModelScope.launch(Dispatchers.IO) {
            try {
                isProcessing.postValue(true)
                //Get Token
                val fbToken = Tasks.await(auth.currentUser!!.getIdToken(true)).token!!
                api.deleteFCMToken(fbToken)

                auth.signOut()
                googleSignInClient.signOut()

                StorageManager.clean(getApplication())
                NotificationHelper(getApplication()).deleteAllNotifications()

                isProcessing.postValue(false)
                logoutSucceeded.postValue(true)

            } catch (e: Exception) {
                // The flag is cleared before an error is posted, so the screen stops its progress
                // state whatever the failure.
                isProcessing.postValue(false)
                when {
                    e is SocketTimeoutException -> networkError.postValue(true)
                    // Tasks.await wraps Firebase failures in ExecutionException, so the cause is
                    // checked to tell network problems from the rest.
                    e is ExecutionException -> if (e.cause is FirebaseNetworkException) networkError.postValue(true )else generalError.postValue(true)
                    else -> generalError.postValue(true)
                }
            }
        }
    }
}

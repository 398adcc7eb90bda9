/*
 * Runs once, when the ViewModel is created. For a signed-in user with a verified email, it fetches
 * a refreshed ID token and this device's messaging token on the IO dispatcher, then uploads the
 * messaging token to the backend. Otherwise it does nothing.
 */
package com.pelverel.nativegiftsapp.viewmodels

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.google.android.gms.tasks.Tasks
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.iid.FirebaseInstanceId
import com.pelverel.nativegiftsapp.models.api.APIService
import com.pelverel.nativegiftsapp.models.api.PutFCMTokenRequest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class SplashScreenViewModel : ViewModel() {

    private val auth = FirebaseAuth.getInstance()
    private val api = APIService()

    init {
        viewModelScope.launch(Dispatchers.IO) {
            try {
                if (auth.currentUser != null && auth.currentUser!!.isEmailVerified) {
                    // Each Tasks.await blocks until its task ends; any failure throws and skips
                    // the upload.
                    val token = Tasks.await(auth.currentUser!!.getIdToken(true)).token!!

                    val fcmToken = Tasks.await(FirebaseInstanceId.getInstance().instanceId).token

                    api.putFCMToken(token, PutFCMTokenRequest(fcm_token = fcmToken))
                }
            }
            catch (e : Exception) {
                // Failing to register the FCM token is ignored
            }
        }
    }
}

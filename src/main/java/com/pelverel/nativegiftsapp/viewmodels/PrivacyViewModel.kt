/*
 * Shows and withdraws the signed-in user's privacy consents through the backend. Construction
 * starts a load of the current consents. The other action posts a withdrawal of the privacy policy
 * and terms consents, deletes the user, signs out of Firebase and Google, and clears local storage
 * and notifications. Both actions run on the IO dispatcher, get a freshly refreshed Firebase ID
 * token and report through LiveData with postValue. Timeouts and Firebase network failures set
 * networkError, and every other exception sets generalError, including failed null assertions when
 * no one is signed in.
 */
package com.pelverel.nativegiftsapp.viewmodels

import android.app.Application
import androidx.core.content.pm.PackageInfoCompat
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.gms.tasks.Tasks
import com.google.firebase.FirebaseNetworkException
import com.google.firebase.auth.FirebaseAuth
import com.pelverel.nativegiftsapp.StorageManager
import com.pelverel.nativegiftsapp.models.api.APIService
import com.pelverel.nativegiftsapp.models.api.PostConsentsBodyRequest
import com.pelverel.nativegiftsapp.models.app_models.Consent
import com.pelverel.nativegiftsapp.os.NotificationHelper
import java.net.SocketTimeoutException
import java.util.concurrent.ExecutionException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class PrivacyViewModel(application: Application) : AndroidViewModel(application) {
    private val auth: FirebaseAuth
    private val api: APIService
    /**
     * Null until the first successful fetch, then holds the payload returned by getMyConsents.
     */
    val consents: MutableLiveData<ArrayList<Consent>>
    val isProcessing: MutableLiveData<Boolean>
    val networkError: MutableLiveData<Boolean>
    val generalError: MutableLiveData<Boolean>
    /**
     * Set only after every step of the deletion sequence has completed without throwing.
     */
    val termOfUseAndPrivacyPolicyConsentsDeleted: MutableLiveData<Boolean>
    fun fetchFromBackend() {
        viewModelScope.launch(Dispatchers.IO) {
            try {
                isProcessing.postValue(true)
                // getIdToken(true) forces a token refresh, and Tasks.await blocks this IO thread;
                // a failure there is thrown wrapped in ExecutionException, which is why the catch
                // checks the cause.
                val idToken =
                    Tasks.await(auth.currentUser!!.getIdToken(true)).token
                val response = api.getMyConsents(idToken!!)
                    consents.postValue(response.payload)
                    isProcessing.postValue(false)
            } catch (e: Exception) {
                isProcessing.postValue(false)
                // The socket timeout comes from the API call, and the wrapped
                // FirebaseNetworkException comes from the token refresh.
                if (e is SocketTimeoutException || (e is ExecutionException && e.cause is FirebaseNetworkException)) {
                    networkError.postValue(true)
                } else {
                    generalError.postValue(true)
                }
            }
        }
    }

    fun deleteTermOfUseAndPrivacyPolicyConsents(googleSignInClient: GoogleSignInClient) {
        viewModelScope.launch(Dispatchers.IO) {
            try {
                isProcessing.postValue(true)
                val idToken =
                    Tasks.await(auth.currentUser!!.getIdToken(true)).token
                val email = auth.currentUser!!.email
                val consentList = createConsents(email!!)
                val postConsentsBodyRequest = PostConsentsBodyRequest(consentList)
                // The withdrawal is posted before the user is deleted, and both calls reuse the
                // same token; if either throws, sign-out and local cleanup are skipped.
                api.postConsents(idToken!!, postConsentsBodyRequest)
                api.deleteUser(idToken)
                // Signing out of both Firebase and the passed Google client is needed so neither
                // session survives the deletion.
                auth.signOut()
                googleSignInClient.signOut()
                StorageManager.clean(getApplication())
                NotificationHelper(getApplication()).deleteAllNotifications()
                isProcessing.postValue(false)
                // Posted after isProcessing is cleared, so an observer reacting to it sees
                // processing already finished.
                termOfUseAndPrivacyPolicyConsentsDeleted.postValue(true)
            } catch (e: Exception) {
                isProcessing.postValue(false)
                if (e is SocketTimeoutException || (e is ExecutionException && e.cause is FirebaseNetworkException)) {
                    networkError.postValue(true)
                } else {
                    generalError.postValue(true)
                }
            }
        }
    }

    /**
     * Builds two records that differ only in their type, PRIVACY_POLICY and TERMS; both carry the
     * app's version code as a string (a code of 42 gives "42") and false as the last argument.
     */
    private fun createConsents(email: String): ArrayList<Consent> {
        val consentList = ArrayList<Consent>()
        val pm = getApplication<Application>().packageManager
        val packageInfo =
            pm.getPackageInfo(getApplication<Application>().packageName, 0)
        // PackageInfoCompat returns the full long version code on every API level, so the code is
        // read the same way on older devices.
        val versionCode = PackageInfoCompat.getLongVersionCode(packageInfo)
        consentList.add(
            Consent(
                null,
                email,
                versionCode.toString(),
                "ANDROID",
                "ANDROID_PRIVACY_SETTINGS",
                "PRIVACY_POLICY",
                false
            )
        )
        consentList.add(
            Consent(
                null,
                email,
                versionCode.toString(),
                "ANDROID",
                "ANDROID_PRIVACY_SETTINGS",
                "TERMS",
                false
            )
        )
        return consentList
    }

    init {
        auth = FirebaseAuth.getInstance()
        api = APIService()
        consents = MutableLiveData()
        isProcessing = MutableLiveData()
        networkError = MutableLiveData()
        generalError = MutableLiveData()
        termOfUseAndPrivacyPolicyConsentsDeleted = MutableLiveData()
        // Must run after every field above is assigned, because the launched coroutine reads auth,
        // api and the LiveData fields.
        fetchFromBackend()
    }
}

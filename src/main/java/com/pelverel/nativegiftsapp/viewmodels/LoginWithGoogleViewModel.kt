/*
 * Signs a Google account into Firebase, then finds or creates the matching user on the app's
 * server, and reports the outcome through LiveData. firebaseAuthWithGoogle runs the whole flow in
 * an IO coroutine. It exchanges the Google ID token for a Firebase credential, fetches a fresh
 * Firebase ID token and calls getUser. A 404 from that call makes it record two consents and then
 * post the user. On success it stores the user, the first name and the login type through
 * StorageManager and posts user. On failure it signs out of Firebase and the Google client and
 * sets networkError or generalError.
 */
package com.pelverel.nativegiftsapp.viewmodels

import android.app.Application
import android.content.pm.PackageInfo
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.gms.tasks.Tasks
import com.google.firebase.FirebaseNetworkException
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.GoogleAuthProvider
import com.pelverel.nativegiftsapp.StorageManager
import com.pelverel.nativegiftsapp.models.api.APIService
import com.pelverel.nativegiftsapp.models.api.PostConsentsBodyRequest
import com.pelverel.nativegiftsapp.models.app_models.Consent
import com.pelverel.nativegiftsapp.models.app_models.User
import androidx.core.content.pm.PackageInfoCompat
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import retrofit2.HttpException
import java.util.ArrayList
import java.util.concurrent.ExecutionException

class LoginWithGoogleViewModel(application: Application) : AndroidViewModel(application) {
    private val auth: FirebaseAuth = FirebaseAuth.getInstance()
    private val api: APIService = APIService()

    /**
     * Posted true when work starts and false on every exit path, success or failure.
     */
    val isProcessing: MutableLiveData<Boolean> = MutableLiveData()
    val user: MutableLiveData<User> = MutableLiveData()
    val networkError: MutableLiveData<Boolean> = MutableLiveData()
    val generalError: MutableLiveData<Boolean> = MutableLiveData()

    /**
     * Builds the privacy-policy and terms consents sent before a new user is posted, both stamped
     * with this app's version code and marked as accepted.
     */
    private fun createConsents(email: String): ArrayList<Consent> {
        val consentPayload: ArrayList<Consent> = arrayListOf()
        val pInfo: PackageInfo = getApplication<Application>().packageManager.getPackageInfo(
            getApplication<Application>().packageName, 0
        )
        // The long version code, taken through PackageInfoCompat so it can be read on any API
        // level, is sent as a string.
        val version = PackageInfoCompat.getLongVersionCode(pInfo)
        val platform = "ANDROID"

        consentPayload.add(
            Consent(
                null,
                email,
                version.toString(),
                platform,
                "ANDROID_LOGIN_WITH_GOOGLE",
                "PRIVACY_POLICY",
                true
            )
        )

        consentPayload.add(
            Consent(
                null,
                email,
                version.toString(),
                platform,
                "ANDROID_LOGIN_WITH_GOOGLE",
                "TERMS",
                true
            )
        )

        return consentPayload
    }

    fun firebaseAuthWithGoogle(account: GoogleSignInAccount, googleSignInClient: GoogleSignInClient) {
        // IO is required because Tasks.await blocks the thread, and postValue is used since this
        // code runs off the main thread.
        viewModelScope.launch(Dispatchers.IO) {
            try {
                isProcessing.postValue(true)

                // A missing Google ID token throws here, which the final catch turns into
                // generalError.
                val credential = GoogleAuthProvider.getCredential(account.idToken!!, null)

                val firstName = account.givenName ?: ""

                // Any failure of the Firebase task is rethrown by Tasks.await as an
                // ExecutionException, which is handled by the first outer catch.
                Tasks.await(auth.signInWithCredential(credential))

                val firebaseUser = auth.currentUser

                // Passing true forces a token refresh instead of reusing a cached token.
                val idToken = Tasks.await(firebaseUser!!.getIdToken(true)).token

                try {
                    val response = api.getUser(idToken!!)

                    StorageManager.saveUser(getApplication(), response.payload)
                    StorageManager.saveGoogleFirstName(getApplication(), firstName)
                    StorageManager.saveLoginType(getApplication(), "GOOGLE")
                    isProcessing.postValue(false)
                    user.postValue(response.payload)
                } catch (e: HttpException) {
                    if (e.code() == 404) {
                        // User has never signed up using this method here, creating on server side
                        val email = firebaseUser.email!!
                        val consentPayload = createConsents(email)

                        val body = PostConsentsBodyRequest(consentPayload)

                        // Consents are posted before the user is created, so a new account always
                        // has both consents on record.
                        api.postConsents(idToken!!, body)

                        val response = api.postUser(idToken)

                        StorageManager.saveUser(getApplication(), response.payload)
                        StorageManager.saveGoogleFirstName(getApplication(), firstName)
                        StorageManager.saveLoginType(getApplication(), "GOOGLE")
                        isProcessing.postValue(false)
                        user.postValue(response.payload)
                    } else {
                        // Any other HTTP status logs the user out. The rethrow is then caught by
                        // the final catch, which sets generalError.
                        auth.signOut()
                        googleSignInClient.signOut()
                        throw e
                    }
                }
                isProcessing.postValue(false)
            } catch (e: ExecutionException) {
                isProcessing.postValue(false)
                val cause = e.cause
                // Only a Firebase network failure maps to networkError, and every other wrapped
                // cause maps to generalError.
                if (cause is FirebaseNetworkException) {
                    auth.signOut()
                    googleSignInClient.signOut()
                    networkError.postValue(true)
                } else {
                    auth.signOut()
                    googleSignInClient.signOut()
                    generalError.postValue(true)
                }
            } catch (e: Exception) {
                // Also catches the HttpException rethrown above and null-assertion failures.
                auth.signOut()
                googleSignInClient.signOut()
                isProcessing.postValue(false)
                generalError.postValue(true)
            }
        }
    }
}

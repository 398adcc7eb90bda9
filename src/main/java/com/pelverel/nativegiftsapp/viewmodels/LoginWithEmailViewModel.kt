/*
 * Signs a user in with email and password through Firebase, then loads or creates the matching
 * backend user and reports each outcome through LiveData flags that the screen observes. login
 * validates the input, then awaits Firebase tasks on the IO dispatcher and refreshes an ID token.
 * It then fetches the backend user; a 404 from that call leads to posting two consent records and
 * creating the user. Both success paths store the user and login type in StorageManager before
 * posting the user. resendEmail signs in only to send a new verification email to an unverified
 * account, then signs out.
 */
package com.pelverel.nativegiftsapp.viewmodels

import android.app.Application
import android.util.Patterns
import androidx.core.content.pm.PackageInfoCompat
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.google.android.gms.tasks.Tasks
import com.google.firebase.FirebaseNetworkException
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseAuthInvalidCredentialsException
import com.google.firebase.auth.FirebaseAuthInvalidUserException
import com.pelverel.nativegiftsapp.StorageManager
import com.pelverel.nativegiftsapp.models.api.APIService
import com.pelverel.nativegiftsapp.models.api.PostConsentsBodyRequest
import com.pelverel.nativegiftsapp.models.app_models.Consent
import com.pelverel.nativegiftsapp.models.app_models.User
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import retrofit2.HttpException
import java.util.concurrent.ExecutionException

class LoginWithEmailViewModel(application: Application) : AndroidViewModel(application) {
    private val auth = FirebaseAuth.getInstance()
    private val api = APIService()

    /**
     * Set true once input passes validation, and posted false again on every later exit, success
     * or failure.
     */
    val isProcessing = MutableLiveData<Boolean>()
    val user = MutableLiveData<User>()
    /**
     * These outcome flags are only ever posted true here, so nothing in this class clears them
     * between attempts.
     */
    val wrongCredentials = MutableLiveData<Boolean>()
    val userNotActivated = MutableLiveData<Boolean>()
    val networkError = MutableLiveData<Boolean>()
    val generalError = MutableLiveData<Boolean>()
    val verificationEmailResent = MutableLiveData<Boolean>()
    val emailNotValid = MutableLiveData<Boolean>()
    val missingPassword = MutableLiveData<Boolean>()

    /**
     * Builds exactly two accepted consents, one for the privacy policy and one for the terms, both
     * stamped with the app's version code as text (version code 42 becomes "42").
     */
    private fun createConsents(email: String): ArrayList<Consent> {
        val consentsList = ArrayList<Consent>()
        val pi =  getApplication<Application>().packageManager.getPackageInfo(getApplication<Application>().packageName, 0)
        val appVersion = PackageInfoCompat.getLongVersionCode(pi)
        consentsList.add(Consent(null, email, appVersion.toString(), "ANDROID", "ANDROID_CREATE_ACCOUNT_WITH_EMAIL_AND_PASSWORD", "PRIVACY_POLICY", true))
        consentsList.add(Consent(null, email, appVersion.toString(), "ANDROID", "ANDROID_CREATE_ACCOUNT_WITH_EMAIL_AND_PASSWORD", "TERMS", true))
        return consentsList
    }

    fun login(email:String, password:String) {
        viewModelScope.launch(Dispatchers.IO) {
            try {
                // The blank check runs before the pattern match, and email problems are reported
                // before password ones, so each call raises at most one validation flag.
                if (email.isBlank() || !Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
                    emailNotValid.postValue(true)
                    return@launch
                } else if (password.isBlank()) {
                    missingPassword.postValue(true)
                    return@launch
                }
                isProcessing.postValue(true)
                // Tasks.await blocks this IO thread; a failed sign-in surfaces as an
                // ExecutionException wrapping the Firebase exception, which the outer handler
                // sorts.
                val authResult = Tasks.await(auth.signInWithEmailAndPassword(email, password))
                val user = authResult.user!!
                // An unverified account is signed out again at once, so only verified users reach
                // the backend.
                if (user.isEmailVerified) {
                    // Passing true forces a fresh ID token rather than a cached one before the
                    // backend calls.
                    val tokenResult = Tasks.await(user.getIdToken(true))
                    val token = tokenResult.token!!
                    try {
                        val getUserResponse = api.getUser(token)
                        StorageManager.saveUser(getApplication(), getUserResponse.payload)
                        StorageManager.saveLoginType(getApplication(), "EMAIL")
                        isProcessing.postValue(false)
                        this@LoginWithEmailViewModel.user.postValue(getUserResponse.payload)
                    } catch (e: HttpException) {
                        if (e.code() == 404) {
                            // No backend user yet: record the consents, then create it
                            val consents = createConsents(user.email!!)
                            // Consents are posted before the user is created; if either call
                            // throws, the generic handler below signs out and raises generalError.
                            api.postConsents(token, PostConsentsBodyRequest(consents))
                            val postUserResponse = api.postUser(token)
                            StorageManager.saveUser(getApplication(), postUserResponse.payload)
                            StorageManager.saveLoginType(getApplication(), "EMAIL")
                            isProcessing.postValue(false)
                            this@LoginWithEmailViewModel.user.postValue(postUserResponse.payload)
                        } else {
                            // Any other HTTP status signs out and rethrows, so the generic handler
                            // reports it as a general error.
                            auth.signOut()
                            throw e
                        }
                    }
                } else {
                    auth.signOut()
                    isProcessing.postValue(false)
                    userNotActivated.postValue(true)
                }
            } catch (e: ExecutionException) {
                isProcessing.postValue(false)
                when (e.cause) {
                    is FirebaseAuthInvalidCredentialsException, is FirebaseAuthInvalidUserException -> wrongCredentials.postValue(true)
                    is FirebaseNetworkException -> {
                        auth.signOut()
                        networkError.postValue(true)
                    }
                    else -> {
                        auth.signOut()
                        generalError.postValue(true)
                    }
                }
            } catch (e: Exception) {
                auth.signOut()
                isProcessing.postValue(false)
                generalError.postValue(true)
            }
        }
    }

    /**
     * Does no input validation; an already verified account is treated as an error rather than
     * sent another email.
     */
    fun resendEmail(email: String, password: String) {
        viewModelScope.launch(Dispatchers.IO) {
            try {
                isProcessing.postValue(true)
                val authResult = Tasks.await(auth.signInWithEmailAndPassword(email, password))
                val user = authResult.user!!
                if (user.isEmailVerified) {
                    auth.signOut()
                    generalError.postValue(true)
                } else {
                    // Makes the verification email use the device's language.
                    auth.useAppLanguage()
                    Tasks.await(user.sendEmailVerification())
                    auth.signOut()
                    verificationEmailResent.postValue(true)
                }
                // Reached only when no exception was thrown; failures clear the flag in the catch
                // block.
                isProcessing.postValue(false)
            } catch (e: Exception) {
                auth.signOut()
                isProcessing.postValue(false)
                when (e) {
                    is ExecutionException -> {
                        when (e.cause) {
                            is FirebaseNetworkException -> networkError.postValue(true)
                            else -> generalError.postValue(true)
                        }
                    }
                    else -> generalError.postValue(true)
                }
            }
        }
    }
}

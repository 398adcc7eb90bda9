/*
 * Changes the signed-in user's password after checking the three inputs and re-authenticating with
 * the current password. Input checks post one error flag in priority order and stop there; only
 * when all pass does the Firebase work start, re-authentication then update, both blocking on the
 * IO dispatcher. Outcomes are reported only through LiveData posts, with Firebase failures mapped
 * to network, credential or general errors.
 */
package com.pelverel.nativegiftsapp.viewmodels

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.google.android.gms.tasks.Tasks
import com.google.firebase.FirebaseNetworkException
import com.google.firebase.auth.EmailAuthProvider
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseAuthInvalidCredentialsException
import com.google.firebase.auth.FirebaseAuthInvalidUserException
import java.util.concurrent.ExecutionException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class ChangePasswordViewModel : ViewModel() {
    private val auth = FirebaseAuth.getInstance()

    val isProcessing = MutableLiveData<Boolean>()
    val passwordChangeSucceeded = MutableLiveData<Boolean>()

    // Errors
    val passwordTooShort                 = MutableLiveData<Boolean>()
    val passwordAndRepeatPasswordNotEquals = MutableLiveData<Boolean>()
    val networkError                     = MutableLiveData<Boolean>()
    val generalError                     = MutableLiveData<Boolean>()
    val wrongCredentials                 = MutableLiveData<Boolean>()
    val missingPassword                  = MutableLiveData<Boolean>()
    val oldAndNewPasswordAreEquals = MutableLiveData<Boolean>()

    fun changePassword(password: String, newPassword: String, repeatNewPassword: String) {
        viewModelScope.launch(Dispatchers.IO) {
            try {
                if (password.isBlank())
                    missingPassword.postValue(true)
                else if (newPassword.isBlank() || newPassword.length < 8)
                    passwordTooShort.postValue(true)
                else if (newPassword != repeatNewPassword)
                    passwordAndRepeatPasswordNotEquals.postValue(true)
                else if (password == newPassword)
                    oldAndNewPasswordAreEquals.postValue(true)
                else {
                    isProcessing.postValue(true)
                    val user = auth.currentUser!!
                    val email = user.email!!
                    val credential = EmailAuthProvider.getCredential(email, password)

                    // Re-authenticate
                    Tasks.await(user.reauthenticate(credential))

                    // Change password
                    Tasks.await(auth.currentUser!!.updatePassword(newPassword))
                    isProcessing.postValue(false)
                    passwordChangeSucceeded.postValue(true)
                }
            } catch (e : ExecutionException) {
                isProcessing.postValue(false)
                // Tasks.await wraps the Firebase failure in ExecutionException, and its cause
                // picks which flag is posted.
                when (e.cause) {
                    is FirebaseNetworkException -> networkError.postValue(true)
                    is FirebaseAuthInvalidCredentialsException,
                    is FirebaseAuthInvalidUserException -> wrongCredentials.postValue(true)
                    else -> generalError.postValue(true)
                }
            } catch (e : Exception) {
                isProcessing.postValue(false)
                generalError.postValue(true)
            }
        }
    }
}

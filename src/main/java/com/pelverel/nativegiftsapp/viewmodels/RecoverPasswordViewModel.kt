/*
 * Checks an email address and asks Firebase Auth to send a password reset message, reporting the
 * result through LiveData. An invalid address sets emailNotValid without contacting Firebase. The
 * Task completion listener runs on the main thread, so the flags are set with value rather than
 * postValue, and recoverPassword must itself be called on the main thread.
 */
package com.pelverel.nativegiftsapp.viewmodels

import android.util.Patterns
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.google.firebase.FirebaseNetworkException
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseAuthInvalidUserException

class RecoverPasswordViewModel : ViewModel() {
    private val auth: FirebaseAuth
    val isProcessing: MutableLiveData<Boolean>
    val emailNotValid: MutableLiveData<Boolean>
    val networkError: MutableLiveData<Boolean>
    val generalError: MutableLiveData<Boolean>
    val resetEmailSent: MutableLiveData<Boolean>
    fun recoverPassword(email: String) {
        if (!email.isBlank() && Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            isProcessing.value = true
            // Makes Firebase send the reset message in the app's current language.
            auth.useAppLanguage()
            auth.sendPasswordResetEmail(email)
                .addOnCompleteListener { task ->
                    isProcessing.value = false
                    if (task.isSuccessful) {
                        resetEmailSent.value = true
                    } else if (task.exception is FirebaseNetworkException) {
                        networkError.value = true
                    } else if (task.exception is FirebaseAuthInvalidUserException) {
                        // No account uses the given email; the email is still reported as sent.
                        resetEmailSent.value = true
                    } else {
                        generalError.value = true
                    }
                }
        } else {
            // isProcessing is left untouched here because no request was started.
            emailNotValid.value = true
        }
    }

    init {
        auth = FirebaseAuth.getInstance()
        isProcessing = MutableLiveData()
        emailNotValid = MutableLiveData()
        networkError = MutableLiveData()
        generalError = MutableLiveData()
        resetEmailSent = MutableLiveData()
    }
}

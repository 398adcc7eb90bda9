/*
 * Validates sign-up input and creates a Firebase e-mail/password account on a background
 * coroutine, reporting each outcome through its own LiveData flag that the UI observes. createUser
 * checks the input in a fixed order and stops at the first failure. Only once all checks pass does
 * it raise isProcessing, create the user, request a verification mail and sign out again. Failures
 * of the awaited auth task are sorted by cause into e-mail collision, network and general errors.
 */
package com.pelverel.nativegiftsapp.viewmodels

import android.util.Patterns
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.google.android.gms.tasks.Tasks
import com.google.firebase.FirebaseNetworkException
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseAuthUserCollisionException
import java.util.concurrent.ExecutionException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class CreateAccountViewModel : ViewModel() {
    private val auth = FirebaseAuth.getInstance()
    /**
     * Every flag is written with postValue because createUser runs on the IO dispatcher, and each
     * error flag here only ever receives true.
     */
    val isProcessing = MutableLiveData<Boolean>()
    val userCreationSucceeded = MutableLiveData<Boolean>()
    val passwordTooShort = MutableLiveData<Boolean>()
    val passwordAndRepeatPasswordNotEquals = MutableLiveData<Boolean>()
    val emailNotValid = MutableLiveData<Boolean>()
    val emailAlreadyUsed = MutableLiveData<Boolean>()
    val policyAndTermsNotAccepted = MutableLiveData<Boolean>()
    val networkError = MutableLiveData<Boolean>()
    val generalError = MutableLiveData<Boolean>()

    fun createUser(
        email: String,
        password: String,
        repeatPassword: String,
        policyAndTermsAccepted: Boolean
    ) {
        viewModelScope.launch(Dispatchers.IO) {
            try {
                if (email.isBlank() || !Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
                    emailNotValid.postValue(true)
                    return@launch
                }
                // A blank password is rejected even when it is long enough: eight spaces has
                // length 8 but fails isBlank, so passwordTooShort is posted.
                if (password.isBlank() || password.length < 8) {
                    passwordTooShort.postValue(true)
                    return@launch
                }
                if (password != repeatPassword) {
                    passwordAndRepeatPasswordNotEquals.postValue(true)
                    return@launch
                }
                if (!policyAndTermsAccepted) {
                    policyAndTermsNotAccepted.postValue(true)
                    return@launch
                }
                isProcessing.postValue(true)
                // Sets the auth language to the device locale before the verification mail is
                // requested below.
                auth.useAppLanguage()
                // Tasks.await blocks this IO thread until the account exists, and a failed task
                // surfaces as ExecutionException, handled below.
                val newUser = Tasks.await(auth.createUserWithEmailAndPassword(email, password))
                // The new account must verify its e-mail before signing in
                newUser.user!!.sendEmailVerification()
                auth.signOut()
                isProcessing.postValue(false)
                userCreationSucceeded.postValue(true)
            } catch (e: ExecutionException) {
                isProcessing.postValue(false)
                val cause = e.cause
                // A collision means the e-mail is already registered, and this branch does not
                // call signOut, unlike the other failures.
                if (cause is FirebaseAuthUserCollisionException) {
                    emailAlreadyUsed.postValue(true)
                } else if (cause is FirebaseNetworkException) {
                    auth.signOut()
                    networkError.postValue(true)
                } else {
                    auth.signOut()
                    generalError.postValue(true)
                }
            } catch (e: Exception) {
                auth.signOut()
                generalError.postValue(true)
            }
        }
    }
}

// Stand-in for Google Sign-In (a sign-in service that can't be had here). signInIntent asks for the
// Google account picker; whoever answers it (the user's choice, or a test) returns the account's
// email and given name as extras of the result Intent. No answer means the sign-in was cancelled.
// The account's ID token is what the Firebase Auth stand-in accepts as a Google credential.
package com.google.android.gms.auth.api.signin

import android.app.Activity
import android.content.Intent
import android.util.Base64
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.Status
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

object GoogleSignIn {
    const val ACTION_SIGN_IN = "com.google.android.gms.auth.GOOGLE_SIGN_IN"
    const val EXTRA_EMAIL = "email"
    const val EXTRA_GIVEN_NAME = "givenName"

    @JvmStatic
    fun getClient(activity: Activity, options: GoogleSignInOptions): GoogleSignInClient = GoogleSignInClient(options)

    @JvmStatic
    fun getSignedInAccountFromIntent(data: Intent?): Task<GoogleSignInAccount> {
        val email = data?.getStringExtra(EXTRA_EMAIL)
            ?: return Tasks.forException(ApiException(Status(GoogleSignInStatusCodes.SIGN_IN_CANCELLED)))
        val idToken = Base64.encodeToString(email.toByteArray(), Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)
        return Tasks.forResult(GoogleSignInAccount(email, data.getStringExtra(EXTRA_GIVEN_NAME), idToken))
    }
}

class GoogleSignInClient internal constructor(private val options: GoogleSignInOptions) {
    val signInIntent: Intent get() = Intent(GoogleSignIn.ACTION_SIGN_IN)

    fun signOut(): Task<Void> = Tasks.forResult(null)
}

class GoogleSignInAccount internal constructor(val email: String?, val givenName: String?, val idToken: String?)

class GoogleSignInOptions private constructor() {
    class Builder(options: GoogleSignInOptions) {
        fun requestIdToken(serverClientId: String): Builder = this
        fun requestEmail(): Builder = this
        fun build(): GoogleSignInOptions = GoogleSignInOptions()
    }

    companion object {
        @JvmField
        val DEFAULT_SIGN_IN = GoogleSignInOptions()
    }
}

object GoogleSignInStatusCodes {
    const val SIGN_IN_FAILED = 12500
    const val SIGN_IN_CANCELLED = 12501
}

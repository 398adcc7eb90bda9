package com.pelverel.nativegiftsapp.accounts

import android.app.Activity
import android.content.Intent
import android.widget.EditText
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.firebase.auth.FirebaseAuth
import com.pelverel.nativegiftsapp.R
import com.pelverel.nativegiftsapp.StorageManager
import com.pelverel.nativegiftsapp.testing.AccountSteps
import com.pelverel.nativegiftsapp.testing.settle
import com.pelverel.nativegiftsapp.views.activities.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class GoogleLoginTest : AccountSteps() {

    /** Taps the Google button and answers the account picker it opens. */
    private fun MainActivity.signInWithGoogle(account: Intent?) {
        click(R.id.loginWithGoogleButton)
        // nextStartedActivityForResult takes the oldest unanswered request off Robolectric's
        // record, so each call answers its own tap.
        val picker = shadowOf(this).nextStartedActivityForResult
        assertEquals(GoogleSignIn.ACTION_SIGN_IN, picker.intent.action)
        shadowOf(this).receiveResult(picker.intent, if (account != null) Activity.RESULT_OK else Activity.RESULT_CANCELED, account)
    }

    private fun googleAccount(email: String) =
        Intent().putExtra(GoogleSignIn.EXTRA_EMAIL, email).putExtra(GoogleSignIn.EXTRA_GIVEN_NAME, "Giulia")

    @Test
    fun googleSignInCreatesTheUserWithConsentsAndOffersTheGivenNameAsUsername() {
        val activity = openLogin()

        activity.signInWithGoogle(googleAccount("giulia@example.com"))

        activity.waitFor(R.id.choseUsernameAndPhotoFragment)
        // The given name from the Google account fills the username field, and StorageManager
        // keeps it too.
        assertEquals("Giulia", activity.screenView<EditText>(R.id.nameEditText).text.toString())
        assertEquals("giulia@example.com", backendUser()!!.email)
        assertEquals(backendUser(), StorageManager.getUser(context))
        assertEquals("GOOGLE", StorageManager.getLoginType(context))
        assertEquals("Giulia", StorageManager.getGoogleFirstName(context))
        val form = "ANDROID_LOGIN_WITH_GOOGLE"
        // Consents are recorded under the Google login form, not the create-account one.
        assertEquals(setOf(Triple(form, "PRIVACY_POLICY", true), Triple(form, "TERMS", true)), consents().summary().toSet())
    }

    @Test
    fun aCancelledSignInShowsNothingAndABackendFailureShowsTheGeneralErrorSignedOut() {
        relay.failing += "GET /api/v1/users/myself"
        val activity = openLogin()

        activity.signInWithGoogle(null)
        settle()
        // A cancelled picker changes nothing: no dialog appears and the app stays on the login
        // screen.
        assertTrue(noDialogShown())
        assertEquals(R.id.loginFragment, activity.destination())

        activity.signInWithGoogle(googleAccount("failing@example.com"))
        expectDialog(R.string.general_error)
        // After the backend failure no Firebase user remains signed in and nothing is stored.
        assertNull(FirebaseAuth.getInstance().currentUser)
        assertNull(StorageManager.getUser(context))
        assertEquals(R.id.loginFragment, activity.destination())
        // This confirms that the error followed the call to the backend rather than coming before
        // it.
        assertTrue(relay.called("GET /api/v1/users/myself"))
    }
}

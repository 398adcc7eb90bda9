package com.pelverel.nativegiftsapp.accounts

import android.widget.CheckBox
import androidx.appcompat.app.AlertDialog
import com.google.firebase.auth.FirebaseAuth
import com.pelverel.nativegiftsapp.R
import com.pelverel.nativegiftsapp.StorageManager
import com.pelverel.nativegiftsapp.testing.AccountSteps
import com.pelverel.nativegiftsapp.testing.logIn
import com.pelverel.nativegiftsapp.testing.signOut
import com.pelverel.nativegiftsapp.views.activities.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class EmailLoginTest : AccountSteps() {

    private fun openLoginWithEmail(): MainActivity = openLogin().apply {
        click(R.id.loginWithEmailButton)
        waitFor(R.id.loginWithEmailFragment)
    }

    private fun MainActivity.logInWith(email: String, password: String) {
        type(R.id.emailEditText, email)
        type(R.id.passwordEditText, password)
        click(R.id.loginButton)
    }

    @Test
    fun firstEmailLoginRecordsTheConsentsCreatesTheBackendUserAndAsksForAUsername() {
        val email = newAccount()
        val activity = openLoginWithEmail()

        activity.logInWith(email, "password123")

        // A first login ends on the username and photo screen. Both consents are recorded under
        // the create-account form even though this is a login, and app_version is 1, the app's
        // versionCode.
        activity.waitFor(R.id.choseUsernameAndPhotoFragment)
        val user = backendUser()!!
        assertEquals(email, user.email)
        assertEquals(user, StorageManager.getUser(context))
        assertEquals("EMAIL", StorageManager.getLoginType(context))
        val form = "ANDROID_CREATE_ACCOUNT_WITH_EMAIL_AND_PASSWORD"
        assertEquals(setOf(Triple(form, "PRIVACY_POLICY", true), Triple(form, "TERMS", true)), consents().summary().toSet())
        assertEquals("1", consents().first().app_version)
    }

    @Test
    fun loginRefusesBadInputBeforeAnyCallAndWrongDataThenLandsAKnownUserOnExplore() {
        // A known user named Anselmo is set up, then signed out with storage cleaned. This leaves
        // a returning user who is logged out, so the final login should skip the username screen.
        val user = logIn(backend, context, username = "Anselmo")
        signOut()
        StorageManager.clean(context)
        // accounts the checks must keep the app from even trying
        val malformed = "someone@localhost"
        // Firebase accepts this address, so only the app's own email check can refuse it.
        FirebaseAuth.getInstance().createUserWithEmailAndPassword(malformed, "password123").result.user!!.sendEmailVerification()
        val blank = newAccount(password = "   ")
        signOut()
        val activity = openLoginWithEmail()

        activity.logInWith(malformed, "password123")
        expectDialog(R.string.not_valid_email)
        activity.logInWith(blank, "   ")
        // A password made only of spaces counts as missing, not as a wrong password.
        expectDialog(R.string.login_missing_password)
        // Nobody is signed in after the two refusals, which shows that neither attempt reached
        // FirebaseAuth.
        assertNull(FirebaseAuth.getInstance().currentUser)
        activity.logInWith(user.email!!, "wrong-password")
        expectDialog(R.string.wrong_access_data)
        activity.logInWith("nobody@example.com", "password123")
        // An unknown email gets the same message as a wrong password, so the dialog doesn't reveal
        // which accounts exist.
        expectDialog(R.string.wrong_access_data)
        assertNull(StorageManager.getUser(context))

        // The right password for a user that already has a backend user goes straight to explore.
        activity.logInWith(user.email!!, "password123")
        activity.waitFor(R.id.exploreFragment)
        assertEquals("Anselmo", StorageManager.getUser(context)!!.username)
    }

    @Test
    fun anUnverifiedAccountIsSignedOutAndCanHaveTheMailSentAgainThenLogIn() {
        val email = newAccount(verified = false)
        val activity = openLoginWithEmail()

        activity.logInWith(email, "password123")
        // The not-activated dialog is answered with its negative button, which leads to the
        // email_resent dialog.
        expectDialog(R.string.user_not_activated, AlertDialog.BUTTON_NEGATIVE)
        expectDialog(R.string.email_resent)
        assertNull(FirebaseAuth.getInstance().currentUser)
        assertEquals(R.id.loginWithEmailFragment, activity.destination())

        // The fields still hold the same email and password, so tapping login again tries the same
        // account, and this time it reaches the username screen.
        activity.click(R.id.loginButton)
        activity.waitFor(R.id.choseUsernameAndPhotoFragment)
        assertEquals(email, backendUser()!!.email)
    }

    @Test
    fun createAccountChecksInOrderThenCreatesTheAccountOnceForAnEmail() {
        val activity = openLoginWithEmail()
        activity.click(R.id.createAccountButton)
        activity.waitFor(R.id.createAccountFragment)
        // nanoTime keeps the address clear of any account made earlier in the run.
        val email = "new-${System.nanoTime()}@example.com"

        fun attempt(email: String, password: String, repeat: String, accept: Boolean, message: Int) {
            activity.type(R.id.emailEditText, email)
            activity.type(R.id.passwordEditText, password)
            activity.type(R.id.repeatPasswordEditText, repeat)
            activity.screenView<CheckBox>(R.id.acceptTermOfUseAndPrivacyPolicy).isChecked = accept
            activity.click(R.id.createAccountButton)
            expectDialog(message)
        }
        // Each attempt breaks one fewer rule than the one before, so the messages show the order
        // of the checks. Email validity comes first, then password length (7 characters is
        // refused, 8 passes), then the repeat, then the acceptance box.
        attempt("new@example", "short", "other", false, R.string.not_valid_email)
        attempt(email, "1234567", "other", false, R.string.password_too_short)
        attempt(email, "12345678", "other", false, R.string.password_repeatpassword_not_equals)
        attempt(email, "12345678", "12345678", false, R.string.privacy_policy_and_terms_not_accepted_dialog_text)
        // None of the refused attempts created the account.
        assertFalse(FirebaseAuth.getInstance().signInWithEmailAndPassword(email, "12345678").isSuccessful)

        // Creation succeeds but leaves nobody signed in and returns to the email login. The
        // sign-in below proves the account exists with that password.
        attempt(email, "12345678", "12345678", true, R.string.check_your_inbox)
        activity.waitFor(R.id.loginWithEmailFragment)
        assertNull(FirebaseAuth.getInstance().currentUser)
        assertTrue(FirebaseAuth.getInstance().signInWithEmailAndPassword(email, "12345678").isSuccessful)
        signOut()

        activity.click(R.id.createAccountButton)
        activity.waitFor(R.id.createAccountFragment)
        // A second creation with the same email is refused, whatever the password, and stays on
        // the form.
        attempt(email, "abcdefgh", "abcdefgh", true, R.string.email_already_used)
        assertEquals(R.id.createAccountFragment, activity.destination())
    }

    @Test
    fun recoverPasswordRefusesAnInvalidEmailAndReportsTheMailSentForAnyValidOne() {
        val email = newAccount()
        val activity = openLoginWithEmail()

        // A real account and an unknown address get the same mail-sent message, so recovery
        // doesn't show whether an address has an account. Each loop also checks that an invalid
        // email is refused first and that the app returns to the email login.
        for (address in listOf(email, "nobody@example.com")) {
            activity.click(R.id.forgottenPassword)
            activity.waitFor(R.id.recoverPasswordFragment)
            activity.type(R.id.emailEditText, "not an email")
            activity.click(R.id.recoverPasswordButton)
            expectDialog(R.string.not_valid_email)
            activity.type(R.id.emailEditText, address)
            activity.click(R.id.recoverPasswordButton)
            expectDialog(R.string.recover_password_email_sent)
            activity.waitFor(R.id.loginWithEmailFragment)
        }
    }
}

/*
 * Tests of my profile and change password. They check that the profile shows the backend user and
 * offers save only while the username is edited, that a GOOGLE login type hides the password
 * section, and that change password checks its fields in a fixed order before changing the
 * Firebase password. openMyProfile builds on openMyAccount and taps the profile row, so every
 * profile test starts from my account.
 */
package com.pelverel.nativegiftsapp.accounts

import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import com.google.firebase.auth.FirebaseAuth
import com.pelverel.nativegiftsapp.R
import com.pelverel.nativegiftsapp.StorageManager
import com.pelverel.nativegiftsapp.testing.AccountSteps
import com.pelverel.nativegiftsapp.testing.idToken
import com.pelverel.nativegiftsapp.testing.logIn
import com.pelverel.nativegiftsapp.testing.signOut
import com.pelverel.nativegiftsapp.testing.waitUntil
import com.pelverel.nativegiftsapp.views.activities.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ProfileAndPasswordTest : AccountSteps() {

    private fun openMyProfile(): MainActivity = openMyAccount().apply {
        click(R.id.myProfileLayout)
        waitFor(R.id.myProfileFragment)
    }

    @Test
    fun myProfileShowsTheBackendUserAndSavesAnEditedUsername() {
        val user = logIn(backend, context, username = "Tester")
        // The user is renamed on the backend after login. The field must then show the backend's
        // name, not the one given at login.
        backend.call("PUT", "api/v1/users/myself", "{\"username\":\"Renamed\"}", idToken())
        val activity = openMyProfile()
        val save = activity.screenView<Button>(R.id.saveButton)

        // The test waits for the loaded name. While the field matches it, the save button stays
        // gone.
        waitUntil { activity.screenView<EditText>(R.id.usernameEditText).text.toString() == "Renamed" }
        assertEquals(user.email, activity.screenView<EditText>(R.id.emailEditText).text.toString())
        assertEquals(View.GONE, save.visibility)
        activity.type(R.id.usernameEditText, "Tessa")
        assertEquals(View.VISIBLE, save.visibility)
        activity.click(R.id.saveButton)
        // One wait covers both effects of saving: the backend holds the new name and save is
        // hidden again.
        waitUntil { backendUser()!!.username == "Tessa" && save.visibility == View.GONE }

        assertEquals(View.VISIBLE, activity.screenView<View>(R.id.passwordSectionView).visibility)
        activity.click(R.id.changePasswordButton)
        activity.waitFor(R.id.changePasswordFragment)
    }

    @Test
    fun aGoogleLoginIsDescribedAsSuchAndItsProfileHasNoPasswordSection() {
        logIn(backend, context)
        // Overwriting the stored login type after logIn is enough to switch both the description
        // and the profile's password section.
        StorageManager.saveLoginType(context, "GOOGLE")
        val activity = openMyAccount()
        assertEquals(text(R.string.my_profile_description_login_with_google), activity.screenView<TextView>(R.id.myAccountSectionDescription).text)

        activity.click(R.id.myProfileLayout)
        activity.waitFor(R.id.myProfileFragment)
        assertEquals(View.GONE, activity.screenView<View>(R.id.passwordSectionTitleTextView).visibility)
        assertEquals(View.GONE, activity.screenView<View>(R.id.passwordSectionView).visibility)
    }

    @Test
    fun changePasswordChecksInOrderThenNeedsTheOldPasswordAndTheNewOneLogsIn() {
        val email = logIn(backend, context, password = "password123").email!!
        val activity = openMyProfile()
        activity.click(R.id.changePasswordButton)
        activity.waitFor(R.id.changePasswordFragment)

        // The helper fills all three fields, taps change and expects the dialog of the first check
        // that fails.
        fun attempt(old: String, new: String, repeat: String, message: Int) {
            activity.type(R.id.passwordEditText, old)
            activity.type(R.id.newPasswordEditText, new)
            activity.type(R.id.repeatNewPasswordEditText, repeat)
            activity.click(R.id.changePasswordButton)
            expectDialog(message)
        }
        // The checks run in this order: blank old password, new password too short, repeat
        // mismatch, new equal to old, then wrong old password. For example, "short" with "other"
        // fails on length before the mismatch is checked.
        attempt(" ", "short", "other", R.string.missing_password)
        attempt("password123", "short", "other", R.string.new_password_too_short)
        attempt("password123", "newpassword1", "newpassword2", R.string.new_password_repeatnewpassword_not_equals)
        attempt("password123", "password123", "password123", R.string.old_password_and_new_are_equals)
        attempt("password12", "newpassword1", "newpassword1", R.string.wrong_password)
        // Only this attempt passes every check. The password-changed dialog is followed by a
        // return to my profile.
        attempt("password123", "newpassword1", "newpassword1", R.string.password_changed)
        activity.waitFor(R.id.myProfileFragment)

        signOut()
        // After sign-out, the old password must no longer sign in and the new one must.
        assertFalse(FirebaseAuth.getInstance().signInWithEmailAndPassword(email, "password123").isSuccessful)
        assertTrue(FirebaseAuth.getInstance().signInWithEmailAndPassword(email, "newpassword1").isSuccessful)
    }
}

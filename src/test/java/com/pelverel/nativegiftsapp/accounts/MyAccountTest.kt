/*
 * Robolectric tests that drive the app through its account flows: choosing a username after a
 * first login, the my-account screen's description and rows, a logout that succeeds or fails, and
 * which bottom tabs open login depending on login state. Each test first sets state through the
 * AccountSteps helpers (logIn, backend, relay, context) and only then launches or opens the
 * activity. The tests then act on the screens and check the result in four places: the backend
 * user, StorageManager, FirebaseAuth and the shadowed notification manager.
 */
package com.pelverel.nativegiftsapp.accounts

import android.app.NotificationManager
import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.google.firebase.auth.FirebaseAuth
import com.pelverel.nativegiftsapp.R
import com.pelverel.nativegiftsapp.StorageManager
import com.pelverel.nativegiftsapp.os.NotificationHelper
import com.pelverel.nativegiftsapp.testing.AccountSteps
import com.pelverel.nativegiftsapp.testing.logIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MyAccountTest : AccountSteps() {

    /**
     * This is a getter rather than a stored value, so each read asks the shadowed
     * NotificationManager again. That lets one property show a single notification before logout
     * and none after it.
     */
    private val notifications get() = shadowOf(context.getSystemService(NotificationManager::class.java)).allNotifications

    @Test
    fun afterAFirstLoginAUsernameIsRequiredThenSavedOnTheBackendAndStored() {
        logInWithoutUsername()
        val activity = launchApp()
        assertEquals(R.id.choseUsernameAndPhotoFragment, activity.destination())

        // A name made only of spaces must bring up the insert-your-name dialog. Blank input is
        // treated as missing, not as a name.
        activity.type(R.id.nameEditText, "   ")
        activity.click(R.id.nextButton)
        expectDialog(R.string.insert_your_name_to_continue)
        activity.type(R.id.nameEditText, "Marta")
        activity.click(R.id.nextButton)

        // Reaching explore shows that the save has finished. After that, both the backend record
        // and the locally stored user must hold the chosen name.
        activity.waitFor(R.id.exploreFragment)
        assertEquals("Marta", backendUser()!!.username)
        assertEquals("Marta", StorageManager.getUser(context)!!.username)
    }

    @Test
    fun myAccountDescribesTheLoginOpensItsRowsAndLogsOutEverywhere() {
        logIn(backend, context)
        // Posting one notification up front gives the logout step something to clear, so its
        // emptiness check proves something.
        NotificationHelper(context).showUnreadMessagesCountNotification(2)
        assertEquals(1, notifications.size)
        val activity = openMyAccount()
        assertEquals(text(R.string.my_profile_description_login_with_email), activity.screenView<TextView>(R.id.myAccountSectionDescription).text)

        activity.click(R.id.helpLayout)
        // The help row starts a chooser intent. The send intent with the mail fields is the one
        // wrapped under EXTRA_INTENT.
        val mail = shadowOf(activity).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, mail.action)
        assertEquals(listOf("support@mail.example"), mail.getStringArrayExtra(Intent.EXTRA_EMAIL)!!.toList())
        assertEquals(text(R.string.support_email_subject), mail.getStringExtra(Intent.EXTRA_SUBJECT))
        // Each row must open its screen, and back must return to my account before the next row is
        // clicked from there.
        for ((row, screen) in listOf(R.id.myProfileLayout to R.id.myProfileFragment, R.id.privacyLayout to R.id.privacyFragment)) {
            activity.click(row)
            activity.waitFor(screen)
            activity.back()
            activity.waitFor(R.id.myAccountFragment)
        }

        activity.click(R.id.logoutLayout)
        // The positive button confirms. The logout-succeeded dialog must follow before explore is
        // reached.
        expectDialog(R.string.confirmation_logout_dialog, AlertDialog.BUTTON_POSITIVE)
        expectDialog(R.string.logout_succeeded)
        activity.waitFor(R.id.exploreFragment)
        // A successful logout deletes the push token on the backend and clears the Firebase user,
        // the stored user, the login type and every notification.
        assertTrue(relay.called("DELETE /api/v1/users/myself/fcm_token"))
        assertNull(FirebaseAuth.getInstance().currentUser)
        assertNull(StorageManager.getUser(context))
        assertNull(StorageManager.getLoginType(context))
        assertTrue(notifications.isEmpty())
    }

    @Test
    fun aLogoutTheBackendFailsLeavesTheUserSignedInAndStored() {
        logIn(backend, context)
        // With the token delete made to fail, logout stops at the general error dialog. The user
        // stays signed in, stays stored and stays on my account.
        relay.failing += "DELETE /api/v1/users/myself/fcm_token"
        val activity = openMyAccount()

        activity.click(R.id.logoutLayout)
        expectDialog(R.string.confirmation_logout_dialog, AlertDialog.BUTTON_POSITIVE)
        expectDialog(R.string.general_error)

        assertNotNull(FirebaseAuth.getInstance().currentUser)
        assertNotNull(StorageManager.getUser(context))
        assertEquals(R.id.myAccountFragment, activity.destination())
    }

    @Test
    fun loggedOutTheBarsTabsOpenLoginAndLoggedInTheAccountTabOpensMyAccount() {
        val activity = launchApp()
        // While logged out, every listed tab, account included, leads to login, and back returns
        // to explore before the next tab is tried.
        for (tab in listOf(R.id.savedItemsFragment, R.id.addItemActivity, R.id.chatConversationsFragment, R.id.myAccountFragment)) {
            activity.tab(tab)
            activity.waitFor(R.id.loginFragment)
            activity.back()
            activity.waitFor(R.id.exploreFragment)
        }

        // Logging in while the same activity stays open is enough for the account tab to reach my
        // account, with the bottom bar still visible.
        logIn(backend, context)
        activity.tab(R.id.myAccountFragment)
        activity.waitFor(R.id.myAccountFragment)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.nav_view)!!.visibility)
    }
}

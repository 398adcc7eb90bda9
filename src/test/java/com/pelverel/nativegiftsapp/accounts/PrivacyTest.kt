/*
 * Tests of the privacy screen. They check that its consent box follows the newest consents on the
 * backend, that confirming an uncheck deletes the account, and that the policy and terms links on
 * login load their web pages. Consents are posted with the user's id token before privacy is
 * opened. openPrivacy waits on the PrivacyViewModel's consents value, so the box is read only
 * after the load. consents(token) and summary() from AccountSteps read back what the backend
 * recorded.
 */
package com.pelverel.nativegiftsapp.accounts

import android.os.Looper
import android.webkit.WebView
import android.widget.CheckBox
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import com.google.firebase.auth.FirebaseAuth
import com.pelverel.nativegiftsapp.R
import com.pelverel.nativegiftsapp.StorageManager
import com.pelverel.nativegiftsapp.testing.AccountSteps
import com.pelverel.nativegiftsapp.testing.idToken
import com.pelverel.nativegiftsapp.testing.logIn
import com.pelverel.nativegiftsapp.testing.waitUntil
import com.pelverel.nativegiftsapp.viewmodels.PrivacyViewModel
import com.pelverel.nativegiftsapp.views.activities.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class PrivacyTest : AccountSteps() {

    /** Records consents of the signed-in user, as a login or an earlier visit to privacy did. */
    private fun postConsents(vararg values: Pair<String, Boolean>) {
        // Each pair becomes one JSON object with the same consent form. For example, "TERMS" to
        // false gives
        // {"consent_form":"ANDROID_LOGIN_WITH_GOOGLE","document_type":"TERMS","consent_value":false}.
        // The objects are then comma-joined inside the consents array.
        val list = values.joinToString(",") { (document, value) ->
            "{\"consent_form\":\"ANDROID_LOGIN_WITH_GOOGLE\",\"document_type\":\"$document\",\"consent_value\":$value}"
        }
        backend.call("POST", "api/v1/consents", "{\"consents\":[$list]}", idToken())
    }

    /** Opens privacy and waits until it has shown the consents it got from the backend. */
    private fun openPrivacy(): MainActivity = openMyAccount().apply {
        click(R.id.privacyLayout)
        waitFor(R.id.privacyFragment)
        // The privacy screen is the nav host's primary navigation fragment. A ViewModelProvider on
        // that fragment yields the view model the screen itself holds, so waiting for non-null
        // consents waits for the screen's own load.
        val fragment = supportFragmentManager.findFragmentById(R.id.nav_host_fragment)!!.childFragmentManager.primaryNavigationFragment as Fragment
        waitUntil { ViewModelProvider(fragment).get(PrivacyViewModel::class.java).consents.value != null }
    }

    private val MainActivity.consentBox get() = screenView<CheckBox>(R.id.acceptTermOfUseAndPrivacyPolicy)

    @Test
    fun theBoxFollowsTheNewestConsentsAndUncheckingItDeletesTheAccount() {
        logIn(backend, context)
        val token = idToken()
        // The older post revokes both and the newer one grants both. A checked box therefore shows
        // that only the newest value of each document counts.
        postConsents("PRIVACY_POLICY" to false, "TERMS" to false)
        postConsents("PRIVACY_POLICY" to true, "TERMS" to true)
        val activity = openPrivacy()
        assertTrue(activity.consentBox.isChecked)

        activity.click(R.id.acceptTermOfUseAndPrivacyPolicy)
        // Answering No keeps the box checked and posts nothing. The backend still holds exactly
        // the four consents posted above.
        expectDialog(R.string.cancel_consent_privacy_policy_and_terms, AlertDialog.BUTTON_NEGATIVE)
        assertTrue(activity.consentBox.isChecked)
        assertEquals(4, consents(token).size)
        // Cancelled with back or a tap outside, it keeps the consent as No does
        activity.click(R.id.acceptTermOfUseAndPrivacyPolicy)
        // The test waits for the dialog to show, cancels it, then idles the main looper so the
        // cancel callbacks run before the box is read.
        waitUntil { (ShadowDialog.getLatestDialog() as? AlertDialog)?.isShowing == true }
        ShadowDialog.getLatestDialog().cancel()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(activity.consentBox.isChecked)

        activity.click(R.id.acceptTermOfUseAndPrivacyPolicy)
        // Answering Yes revokes both consents, deletes the user on the backend, signs out locally
        // and returns to explore.
        expectDialog(R.string.cancel_consent_privacy_policy_and_terms, AlertDialog.BUTTON_POSITIVE)
        activity.waitFor(R.id.exploreFragment)
        val form = "ANDROID_PRIVACY_SETTINGS"
        // The first two records read back must be the two revocations, both made under the
        // privacy-settings form.
        assertEquals(setOf(Triple(form, "PRIVACY_POLICY", false), Triple(form, "TERMS", false)), consents(token).take(2).summary().toSet())
        // The token was taken before logout. Asking the backend about the user with it must report
        // that the user is not found.
        assertTrue(backend.call("GET", "api/v1/users/myself", token = token).contains("User not found"))
        assertNull(FirebaseAuth.getInstance().currentUser)
        assertNull(StorageManager.getUser(context))
    }

    @Test
    fun theBoxIsUncheckedWhenEitherNewestConsentIsRevoked() {
        logIn(backend, context)
        postConsents("PRIVACY_POLICY" to true, "TERMS" to true)
        // A newer post revokes only TERMS while PRIVACY_POLICY stays granted. That alone must
        // leave the box unchecked, with no dialog raised on load.
        postConsents("TERMS" to false)

        val activity = openPrivacy()

        assertFalse(activity.consentBox.isChecked)
        assertTrue(noDialogShown())
    }

    @Test
    fun thePrivacyPolicyAndTermsLinksLoadTheirPages() {
        val activity = openLogin()

        // clickLink taps the span inside the login text view whose text is the privacy policy
        // string.
        activity.clickLink(R.id.googlePolicyAndTermsTextView, text(R.string.privacy_policy))
        activity.waitFor(R.id.privacyPolicyFragment)
        // Both pages use the same webview id. The shadow's last loaded URL tells which page was
        // requested.
        assertEquals("https://www.iubenda.com/privacy-policy/00000000", shadowOf(activity.screenView<WebView>(R.id.webview)).lastLoadedUrl)
        activity.back()
        activity.waitFor(R.id.loginFragment)
        activity.clickLink(R.id.googlePolicyAndTermsTextView, text(R.string.terms_of_use))
        activity.waitFor(R.id.termsOfUseFragment)
        assertEquals("https://www.iubenda.com/termini-e-condizioni/YOUR_POLICY_ID", shadowOf(activity.screenView<WebView>(R.id.webview)).lastLoadedUrl)
    }
}

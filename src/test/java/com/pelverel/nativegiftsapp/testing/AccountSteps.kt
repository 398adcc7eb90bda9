package com.pelverel.nativegiftsapp.testing

import android.content.Context
import android.os.Looper
import android.text.Spanned
import android.text.style.ClickableSpan
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog

import com.google.firebase.auth.FirebaseAuth
import com.google.gson.Gson
import com.pelverel.nativegiftsapp.R
import com.pelverel.nativegiftsapp.StorageManager
import com.pelverel.nativegiftsapp.models.api.GetMyConsentsResponse
import com.pelverel.nativegiftsapp.models.api.GetUserResponse
import com.pelverel.nativegiftsapp.models.app_models.Consent
import com.pelverel.nativegiftsapp.models.app_models.User
import com.pelverel.nativegiftsapp.views.activities.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.time.Duration
import java.util.UUID

/**
 * Steps of the account screens' tests, for their classes to extend: start the app with the
 * stand-in backend, find and use the views of the screen on top, answer its dialogs, and look at
 * the stand-ins' state.
 */
abstract class AccountSteps {
    @get:Rule(order = 0)
    val backend = BackendStandIn()

    @get:Rule(order = 1)
    val relay = Relay()

    val context: Context get() = RuntimeEnvironment.getApplication()

    fun text(id: Int): String = context.getString(id)

    /** Starts the app and waits until the splash has handed over to the first screen. */
    fun launchApp(): MainActivity {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        activity.waitFor(R.id.exploreFragment, R.id.choseUsernameAndPhotoFragment)
        return activity
    }

    /** Starts the app and opens the login screen from the account tab, as a logged-out user does. */
    fun openLogin(): MainActivity = launchApp().apply {
        tab(R.id.myAccountFragment)
        waitFor(R.id.loginFragment)
    }

    /** Starts the app and opens the account tab, as a logged-in user does. */
    fun openMyAccount(): MainActivity = launchApp().apply {
        tab(R.id.myAccountFragment)
        waitFor(R.id.myAccountFragment)
    }

    fun MainActivity.destination(): Int? = navController(this).currentDestination?.id

    private fun MainActivity.screen() =
        supportFragmentManager.findFragmentById(R.id.nav_host_fragment)!!.childFragmentManager.primaryNavigationFragment

    /** Waits until one of [destinations] is on top with its view, letting the transitions end. */
    fun MainActivity.waitFor(vararg destinations: Int) {
        waitUntil { destination() in destinations.toList() && screen()?.view != null }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
    }

    /** A view of the screen on top (the screen leaving may still be in the host). */
    fun <T : View> MainActivity.screenView(id: Int): T = screen()!!.requireView().findViewById<T>(id)!!

    fun MainActivity.click(id: Int) {
        screenView<View>(id).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    fun MainActivity.type(id: Int, value: String) = screenView<EditText>(id).setText(value)

    fun MainActivity.tab(id: Int) {
        findViewById<View>(id)!!.performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Taps the link of [linkText] inside the text view [id]. */
    fun MainActivity.clickLink(id: Int, linkText: String) {
        val view = screenView<TextView>(id)
        val spanned = view.text as Spanned
        val start = spanned.indexOf(linkText)
        spanned.getSpans(start, start + 1, ClickableSpan::class.java).single().onClick(view)
        shadowOf(Looper.getMainLooper()).idle()
    }

    fun MainActivity.back() {
        onBackPressed()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Waits for a dialog, checks its message and, unless [button] is given, closes it. */
    fun expectDialog(messageId: Int, button: Int? = null) {
        waitUntil { (ShadowDialog.getLatestDialog() as? AlertDialog)?.isShowing == true }
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals(text(messageId), dialog.findViewById<TextView>(android.R.id.message)!!.text.toString())
        if (button != null) dialog.getButton(button).performClick() else dialog.dismiss()
        shadowOf(Looper.getMainLooper()).idle()
    }

    fun noDialogShown() = (ShadowDialog.getLatestDialog() as? AlertDialog)?.isShowing != true

    /** A signed-out account of the Firebase Auth stand-in, verified unless told otherwise. */
    fun newAccount(password: String = "password123", verified: Boolean = true): String {
        val email = "user-${UUID.randomUUID()}@example.com"
        val user = FirebaseAuth.getInstance().createUserWithEmailAndPassword(email, password).result.user!!
        if (verified) user.sendEmailVerification()
        FirebaseAuth.getInstance().signOut()
        return email
    }

    /** Signed in and stored as after a first login: the backend user has no username yet. */
    fun logInWithoutUsername() {
        val email = newAccount()
        FirebaseAuth.getInstance().signInWithEmailAndPassword(email, "password123")
        StorageManager.saveUser(context, Gson().fromJson(backend.call("POST", "api/v1/users", token = idToken()), GetUserResponse::class.java).payload)
        StorageManager.saveLoginType(context, "EMAIL")
    }

    fun backendUser(token: String = idToken()): User? =
        Gson().fromJson(backend.call("GET", "api/v1/users/myself", token = token), GetUserResponse::class.java).payload

    fun consents(token: String = idToken()): List<Consent> =
        Gson().fromJson(backend.call("GET", "api/v1/consents", token = token), GetMyConsentsResponse::class.java).payload!!

    /** The consents' (form, document, value), newest first. */
    fun List<Consent>.summary() = map { Triple(it.consent_form, it.documents_type, it.consent_value) }
}

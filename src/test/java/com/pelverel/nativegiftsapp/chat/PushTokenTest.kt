/*
 * Starts the app with a logged-in user, waits for the Firebase token upload and then checks the
 * method, the bearer token and the JSON body of that one request.
 */
package com.pelverel.nativegiftsapp.chat

import com.google.firebase.iid.FirebaseInstanceId
import com.pelverel.nativegiftsapp.testing.App
import com.pelverel.nativegiftsapp.testing.BackendStandIn
import com.pelverel.nativegiftsapp.testing.Relay
import com.pelverel.nativegiftsapp.testing.idToken
import com.pelverel.nativegiftsapp.testing.logIn
import com.pelverel.nativegiftsapp.testing.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class PushTokenTest {
    @get:Rule(order = 0) val backend = BackendStandIn()
    @get:Rule(order = 1) val relay = Relay()
    @get:Rule(order = 2) val app = App()

    // The stand-in backend keeps the token without showing it: the relay's log shows what it was given.
    @Test
    fun atSplashAVerifiedUsersPushTokenIsStoredOnTheBackend() {
        logIn(backend, RuntimeEnvironment.getApplication())
        app.start()
        // Waits for a 200 answer, not just the request, so the backend has accepted the token
        // before the log is read.
        waitUntil { relay.log.any { it.path == "/api/v1/users/myself/fcm_token" && it.status == 200 } }
        // single() also fails if the token was sent more than once.
        val put = relay.log.single { it.path == "/api/v1/users/myself/fcm_token" }
        assertEquals("PUT", put.method)
        // The request must carry the logged-in user's id token.
        assertEquals(idToken(), put.token)
        // The body must hold the same token that FirebaseInstanceId reports for this install.
        assertEquals("{\"fcm_token\":\"${FirebaseInstanceId.getInstance().instanceId.result.token}\"}", put.body)
    }
}

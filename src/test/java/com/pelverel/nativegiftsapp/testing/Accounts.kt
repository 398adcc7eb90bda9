package com.pelverel.nativegiftsapp.testing

import android.content.Context
import com.google.firebase.auth.FirebaseAuth
import com.google.gson.Gson
import com.pelverel.nativegiftsapp.StorageManager
import com.pelverel.nativegiftsapp.models.api.GetUserResponse
import com.pelverel.nativegiftsapp.models.app_models.User
import java.util.UUID

/**
 * Leaves the app as its email login does, without going through the login screens: a new verified
 * account signed in with the Firebase Auth stand-in, its backend user named [username], stored.
 * Returns the backend user.
 */
fun logIn(backend: BackendStandIn, context: Context, username: String = "Tester", password: String = "password123"): User {
    val auth = FirebaseAuth.getInstance()
    val email = "tester-${UUID.randomUUID()}@example.com"
    val firebaseUser = auth.createUserWithEmailAndPassword(email, password).result.user!!
    firebaseUser.sendEmailVerification()
    val token = idToken()
    backend.call("POST", "api/v1/users", token = token)
    backend.call("PUT", "api/v1/users/myself", "{\"username\":\"$username\"}", token)
    val user = Gson().fromJson(backend.call("GET", "api/v1/users/myself", token = token), GetUserResponse::class.java).payload
    StorageManager.saveUser(context, user)
    StorageManager.saveLoginType(context, "EMAIL")
    return user
}

/** The signed-in account's ID token, for calls to the backend as that user. */
fun idToken(): String = FirebaseAuth.getInstance().currentUser!!.getIdToken(false).result.token!!

fun signOut() = FirebaseAuth.getInstance().signOut()

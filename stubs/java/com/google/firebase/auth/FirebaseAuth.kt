// Stand-in for Firebase Authentication (a sign-in service that can't be had here). Accounts live in
// memory for the life of the process. Results come as completed Tasks, so a failure reaches
// Tasks.await as an ExecutionException with the Firebase exception as its cause, and listeners run
// on the main thread. A new email account is unverified until sendEmailVerification, whose mail's
// link counts as followed. ID tokens are base64url JSON {"uid","email"}, which the stand-in backend
// (stubs/backend) reads to know the user.
package com.google.firebase.auth

import android.util.Base64
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import org.json.JSONObject
import java.util.UUID

class FirebaseAuth private constructor() {

    internal class Account(val uid: String, val email: String, var password: String?, var verified: Boolean)

    private val accounts = HashMap<String, Account>()

    var currentUser: FirebaseUser? = null
        private set

    fun signInWithEmailAndPassword(email: String, password: String): Task<AuthResult> {
        val account = accounts[email.lowercase()]
            ?: return Tasks.forException(FirebaseAuthInvalidUserException("ERROR_USER_NOT_FOUND", "There is no user with this email."))
        if (account.password != password) {
            return Tasks.forException(FirebaseAuthInvalidCredentialsException("ERROR_WRONG_PASSWORD", "The password is invalid."))
        }
        return Tasks.forResult(signIn(account))
    }

    /**
     * Unlike Firebase, which rejects malformed emails and passwords under six characters, this
     * stub accepts any email and password not already registered.
     */
    fun createUserWithEmailAndPassword(email: String, password: String): Task<AuthResult> {
        if (accounts.containsKey(email.lowercase())) {
            return Tasks.forException(FirebaseAuthUserCollisionException("ERROR_EMAIL_ALREADY_IN_USE", "The email address is already in use."))
        }
        val account = Account(UUID.randomUUID().toString(), email.lowercase(), password, false)
        accounts[account.email] = account
        return Tasks.forResult(signIn(account))
    }

    fun signInWithCredential(credential: AuthCredential): Task<AuthResult> = when (credential) {
        is EmailAuthCredential -> signInWithEmailAndPassword(credential.email, credential.password)
        is GoogleAuthCredential -> {
            // The email is read straight out of the token with no check against Google, and a
            // missing account is created already verified.
            val email = String(Base64.decode(credential.idToken, Base64.URL_SAFE or Base64.NO_PADDING))
            val account = accounts.getOrPut(email.lowercase()) { Account(UUID.randomUUID().toString(), email.lowercase(), null, true) }
            Tasks.forResult(signIn(account))
        }
    }

    fun sendPasswordResetEmail(email: String): Task<Void> =
        if (accounts.containsKey(email.lowercase())) Tasks.forResult(null)
        else Tasks.forException(FirebaseAuthInvalidUserException("ERROR_USER_NOT_FOUND", "There is no user with this email."))

    fun useAppLanguage() {}

    fun signOut() {
        currentUser = null
    }

    private fun signIn(account: Account): AuthResult {
        currentUser = FirebaseUser(account)
        return AuthResult(currentUser)
    }

    companion object {
        private val instance = FirebaseAuth()

        @JvmStatic
        fun getInstance(): FirebaseAuth = instance

        internal fun idToken(account: Account): String {
            val json = JSONObject().put("uid", account.uid).put("email", account.email).toString()
            return Base64.encodeToString(json.toByteArray(), Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)
        }
    }
}

class FirebaseUser internal constructor(private val account: FirebaseAuth.Account) {
    val uid: String get() = account.uid
    val email: String? get() = account.email
    val isEmailVerified: Boolean get() = account.verified

    fun getIdToken(forceRefresh: Boolean): Task<GetTokenResult> = Tasks.forResult(GetTokenResult(FirebaseAuth.idToken(account)))

    fun sendEmailVerification(): Task<Void> {
        account.verified = true
        return Tasks.forResult(null)
    }

    /**
     * Only an email credential matching the account passes; a Google credential always fails here,
     * though Firebase accepts one for Google users.
     */
    fun reauthenticate(credential: AuthCredential): Task<Void> =
        if (credential is EmailAuthCredential && credential.email.lowercase() == account.email && credential.password == account.password) Tasks.forResult(null)
        else Tasks.forException(FirebaseAuthInvalidCredentialsException("ERROR_WRONG_PASSWORD", "The password is invalid."))

    /**
     * Always succeeds, with no weak-password or recent-login check of the kind Firebase can fail
     * with.
     */
    fun updatePassword(password: String): Task<Void> {
        account.password = password
        return Tasks.forResult(null)
    }
}

class AuthResult(val user: FirebaseUser?)

class GetTokenResult(val token: String?)

sealed class AuthCredential

class EmailAuthCredential internal constructor(val email: String, val password: String) : AuthCredential()

class GoogleAuthCredential internal constructor(val idToken: String) : AuthCredential()

object EmailAuthProvider {
    @JvmStatic
    fun getCredential(email: String, password: String): AuthCredential = EmailAuthCredential(email, password)
}

object GoogleAuthProvider {
    @JvmStatic
    fun getCredential(idToken: String?, accessToken: String?): AuthCredential = GoogleAuthCredential(idToken!!)
}

open class FirebaseAuthException(val errorCode: String, message: String) : com.google.firebase.FirebaseException(message)

class FirebaseAuthInvalidUserException(errorCode: String, message: String) : FirebaseAuthException(errorCode, message)

class FirebaseAuthInvalidCredentialsException(errorCode: String, message: String) : FirebaseAuthException(errorCode, message)

class FirebaseAuthUserCollisionException(errorCode: String, message: String) : FirebaseAuthException(errorCode, message)

package com.pelverel.nativegiftsapp.testing

import androidx.lifecycle.ViewModelProvider
import com.pelverel.nativegiftsapp.StorageManager
import org.junit.rules.ExternalResource
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.util.Base64
import java.util.concurrent.TimeUnit

/**
 * Starts the stand-in backend (stubs/backend) on a free loopback port for each test, with the
 * given settings, and points the app at it through the system property backend.url. Each test
 * starts as a new process would, though the run shares one: signed out of the Firebase Auth
 * stand-in, with no conversation open (StorageManager keeps it in memory) and with no
 * AndroidViewModelFactory: lifecycle 2.3 keeps its first one in a static field, with the
 * Application of the first test of the run, whose view models would store into that old one.
 */
class BackendStandIn(private val settings: Map<String, String> = emptyMap()) : ExternalResource() {
    private lateinit var process: Process
    lateinit var url: String
        private set

    override fun before() {
        signOut()
        StorageManager.currentlyOpenedConversation = null
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("sInstance").apply { isAccessible = true }.set(null, null)
        val dir = File(System.getProperty("backend.dir", "stubs/backend"))
        process = ProcessBuilder("node", "server.js").directory(dir).redirectErrorStream(true).apply {
            environment()["PORT"] = "0"
            environment().putAll(settings)
        }.start()
        val line = process.inputStream.bufferedReader().readLine() ?: error("the stand-in backend did not start")
        url = "http://127.0.0.1:" + line.removePrefix("LISTENING ").trim()
        System.setProperty("backend.url", url)
        Thread { process.inputStream.copyTo(System.out) }.apply { isDaemon = true }.start()
    }

    override fun after() {
        process.destroy()
        process.waitFor(5, TimeUnit.SECONDS)
    }

    /** A call to the backend outside the app: as the user of [token] or, with a null one, an operator. */
    fun call(method: String, path: String, body: String? = null, token: String? = null): String {
        val connection = URL("$url/$path").openConnection() as HttpURLConnection
        connection.requestMethod = method
        token?.let { connection.setRequestProperty("firebase-token", it) }
        if (body != null) {
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/json")
            connection.outputStream.use { it.write(body.toByteArray()) }
        }
        val stream = if (connection.responseCode < 400) connection.inputStream else connection.errorStream
        return stream.bufferedReader().use { it.readText() }
    }

    companion object {
        /** The ID token of a seeded user, as the Firebase Auth stand-in would issue it. */
        fun tokenOf(uid: String, email: String): String =
            Base64.getUrlEncoder().withoutPadding().encodeToString("{\"uid\":\"$uid\",\"email\":\"$email\"}".toByteArray())
    }
}

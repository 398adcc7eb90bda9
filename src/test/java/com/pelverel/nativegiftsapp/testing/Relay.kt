package com.pelverel.nativegiftsapp.testing

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.junit.rules.ExternalResource
import java.net.HttpURLConnection
import java.net.InetSocketAddress
import java.net.URL
import java.util.Collections
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

/**
 * Sits between the app and the stand-in backend (backend.url points at it while it runs; its rule
 * comes after the backend's): passes every request on and logs it, and can fail chosen calls, or
 * hold chosen calls or the posts of chat messages, or fail the latter, as a slow or broken network would.
 * The addresses that the backend gives in its answers (its photos') point at the relay too.
 */
class Relay : ExternalResource() {
    class Request(val method: String, val path: String, val token: String?, val body: String) {
        @Volatile var status = 0

        override fun toString() = "$method $path"
    }

    val log = CopyOnWriteArrayList<Request>()
    /** While set, message posts and [held] calls wait for it. */
    @Volatile var hold: CountDownLatch? = null
    /** Calls, as "METHOD /path", that wait for [hold]. */
    val held: MutableSet<String> = Collections.synchronizedSet(mutableSetOf())
    /** Calls, as "METHOD /path", answered with HTTP 500 without reaching the backend. */
    val failing: MutableSet<String> = Collections.synchronizedSet(mutableSetOf())
    /** How many of the next message posts get a 503 without reaching the backend. */
    @Volatile var failMessagePosts = 0
    private lateinit var target: String
    private lateinit var server: HttpServer

    override fun before() {
        target = System.getProperty("backend.url")!!
        server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.executor = Executors.newCachedThreadPool()
        server.createContext("/") { relay(it) }
        server.start()
        System.setProperty("backend.url", "http://127.0.0.1:${server.address.port}")
    }

    override fun after() {
        server.stop(0)
    }

    /** Whether the app made the call "METHOD /path". */
    fun called(call: String) = log.any { "$it" == call }

    private fun relay(exchange: HttpExchange) {
        val body = exchange.requestBody.readBytes()
        val request = Request(exchange.requestMethod, exchange.requestURI.path, exchange.requestHeaders.getFirst("firebase-token"), String(body))
        val messagePost = request.method == "POST" && request.path.endsWith("/messages")
        if (messagePost || "$request" in held) hold?.await(10, TimeUnit.SECONDS)
        log.add(request)
        var bytes = ByteArray(0)
        if ("$request" in failing) {
            request.status = 500
        } else if (messagePost && failMessagePosts > 0) {
            failMessagePosts--
            request.status = 503
        } else {
            val connection = URL(target + exchange.requestURI).openConnection() as HttpURLConnection
            connection.requestMethod = request.method
            listOf("firebase-token", "Content-Type").forEach { name -> exchange.requestHeaders.getFirst(name)?.let { connection.setRequestProperty(name, it) } }
            if (body.isNotEmpty()) {
                connection.doOutput = true
                connection.outputStream.use { it.write(body) }
            }
            request.status = connection.responseCode
            bytes = (if (request.status < 400) connection.inputStream else connection.errorStream)?.use { it.readBytes() } ?: bytes
            if (connection.contentType?.startsWith("application/json") == true) {
                bytes = String(bytes).replace(URL(target).authority, "127.0.0.1:${server.address.port}").toByteArray()
            }
            connection.contentType?.let { exchange.responseHeaders.set("Content-Type", it) }
        }
        exchange.sendResponseHeaders(request.status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }
}

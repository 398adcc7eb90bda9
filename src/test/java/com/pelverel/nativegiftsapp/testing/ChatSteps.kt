package com.pelverel.nativegiftsapp.testing

import android.content.Intent
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.ImageButton
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.core.view.children
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.Navigation
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.github.nkzawa.socketio.client.Socket
import com.google.gson.Gson
import com.pelverel.nativegiftsapp.R
import com.pelverel.nativegiftsapp.models.api.GetConversationResponse
import com.pelverel.nativegiftsapp.models.api.GetItemResponse
import com.pelverel.nativegiftsapp.models.api.GetMyConversationsResponse
import com.pelverel.nativegiftsapp.models.app_models.Conversation
import com.pelverel.nativegiftsapp.models.app_models.Item
import com.pelverel.nativegiftsapp.viewmodels.ChatConversationsViewModel
import com.pelverel.nativegiftsapp.views.activities.MainActivity
import com.pelverel.nativegiftsapp.views.fragments.ItemFragmentDirections
import com.pelverel.nativegiftsapp.views.fragments.SplashScreenFragment
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.junit.rules.ExternalResource
import org.robolectric.Robolectric
import org.robolectric.android.controller.ActivityController
import java.net.HttpURLConnection
import java.net.InetSocketAddress
import java.net.URL
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

/** The seeded users of stubs/backend/seed.json. */
enum class Seed(private val uid: String, private val email: String) {
    ANNA("seed-anna", "anna@example.com"), BRUNO("seed-bruno", "bruno@example.com"), CARLA("seed-carla", "carla@example.com");

    val token: String get() = BackendStandIn.tokenOf(uid, email)
}

/** Starts MainActivity (splash, then explore or what the intent asks) and destroys it after the test. */
class App : ExternalResource() {
    private val controllers = ArrayList<ActivityController<MainActivity>>()

    fun start(intent: Intent? = null): MainActivity {
        val controller = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
        controllers.add(controller)
        waitUntil { controller.get().currentFragment() !is SplashScreenFragment }
        return controller.get()
    }

    override fun after() {
        controllers.forEach { it.pause().stop().destroy() }
    }
}

/**
 * Sits between the app and the stand-in backend (backend.url points at it while it runs): passes
 * every request on and logs it, and can hold or fail the posts of chat messages, as a slow or
 * broken network would.
 */
class Relay : ExternalResource() {
    class Request(val method: String, val path: String, val token: String?, val body: String) {
        @Volatile var status = 0
    }

    val log = CopyOnWriteArrayList<Request>()
    /** While set, message posts wait for it. */
    @Volatile var hold: CountDownLatch? = null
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

    private fun relay(exchange: HttpExchange) {
        val body = exchange.requestBody.readBytes()
        val request = Request(exchange.requestMethod, exchange.requestURI.path, exchange.requestHeaders.getFirst("firebase-token"), String(body))
        val messagePost = request.method == "POST" && request.path.endsWith("/messages")
        if (messagePost) hold?.await(10, TimeUnit.SECONDS)
        log.add(request)
        var bytes = ByteArray(0)
        if (messagePost && failMessagePosts > 0) {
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
            connection.contentType?.let { exchange.responseHeaders.set("Content-Type", it) }
        }
        exchange.sendResponseHeaders(request.status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }
}

fun MainActivity.currentFragment(): Fragment? =
    supportFragmentManager.findFragmentById(R.id.nav_host_fragment)?.childFragmentManager?.primaryNavigationFragment

fun MainActivity.chatViewModel(): ChatConversationsViewModel = ViewModelProvider(this).get(ChatConversationsViewModel::class.java)

/** The app's view of one conversation, found by id. */
fun MainActivity.conversation(id: Int): Conversation? = chatViewModel().conversations.value?.firstOrNull { it.id == id }

/** Opens the chat with the item's owner as the item page's contact button does. */
fun MainActivity.openChatFromItemPage(item: Item) {
    val action = ItemFragmentDirections.actionItemFragmentToChatFragment()
    action.itemJSON = Gson().toJson(item)
    action.otherPartecipantJSON = Gson().toJson(item.owner)
    Navigation.findNavController(this, R.id.nav_host_fragment).navigate(R.id.chatFragment, action.arguments)
    waitUntil { findViewById<View>(R.id.chat_top_view)?.visibility == View.VISIBLE && findViewById<View>(R.id.spinnerLayout)?.visibility == View.GONE }
}

fun MainActivity.tap(id: Int) {
    findViewById<View>(id)!!.performClick()
    waitUntil { true }
}

/** The toolbar's back arrow. */
fun MainActivity.toolbarBack() {
    findViewById<Toolbar>(R.id.toolbar)!!.children.first { it is ImageButton }.performClick()
    waitUntil { true }
}

/** Whether the chat's socket has joined the backend's /chat namespace (the app shows no sign of it). */
fun MainActivity.socketConnected(): Boolean {
    val field = ChatConversationsViewModel::class.java.getDeclaredField("mSocket").apply { isAccessible = true }
    return (field.get(chatViewModel()) as Socket?)?.connected() == true
}

fun MainActivity.send(text: String) {
    findViewById<TextView>(R.id.messageEditText)!!.text = text
    tap(R.id.sendButton)
}

/** The rows a recycler view shows; none while it is not on screen. */
fun MainActivity.rows(list: Int): List<View> {
    val recycler = findViewById<RecyclerView>(list) ?: return emptyList()
    return (0 until recycler.childCount).map { recycler.getChildAt(it) }
}

/** A finger pulling the list down, from its top, well past the refresh distance. */
fun MainActivity.pullToRefresh() {
    val layout = findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout)!!
    val time = SystemClock.uptimeMillis()
    fun touch(action: Int, y: Float) = layout.dispatchTouchEvent(MotionEvent.obtain(time, time, action, 100f, y, 0))
    touch(MotionEvent.ACTION_DOWN, 10f)
    (1..20).forEach { touch(MotionEvent.ACTION_MOVE, 10f + it * 40) }
    touch(MotionEvent.ACTION_UP, 810f)
    check(layout.isRefreshing)
    // The spinner then moves into place with a view animation, whose end calls the listener; views
    // are not drawn here, so the animation never ends: its end is played by hand.
    val listener = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
    (listener.get(layout) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
}

fun View.text(id: Int): String = findViewById<TextView>(id)!!.text.toString()

/** The layout a chat row was made from, by the numbers MessagesListAdapter gives them. */
fun MainActivity.messageKinds(): List<String> {
    return rows(R.id.messagesRecyclerView).map { listOf("unsupported", "received", "sent", "sending", "error")[(it.parent as RecyclerView).getChildViewHolder(it).itemViewType] }
}

fun BackendStandIn.item(id: Int, token: String): Item =
    Gson().fromJson(call("GET", "api/v2/items/$id", token = token), GetItemResponse::class.java).payload

/** The conversation of [who] with [other] about the item, made if new; its id. */
fun BackendStandIn.conversationId(who: Seed, itemId: Int, other: Int): Int =
    Gson().fromJson(call("GET", "api/v2/chat/conversations?item_id=$itemId&other_partecipant_id=$other", token = who.token), GetConversationResponse::class.java).payload.id

fun BackendStandIn.post(token: String, conversationId: Int, text: String): String =
    call("POST", "api/v1/chat/conversations/$conversationId/messages", "{\"payload\":\"$text\",\"type\":\"Text\"}", token)

fun BackendStandIn.conversations(token: String): List<Conversation> =
    Gson().fromJson(call("GET", "api/v2/users/myself/conversations", token = token), GetMyConversationsResponse::class.java).payload

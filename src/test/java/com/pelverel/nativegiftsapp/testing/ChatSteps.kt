package com.pelverel.nativegiftsapp.testing

import android.content.Intent
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.ImageButton
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.core.view.children
import androidx.lifecycle.ViewModelProvider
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
import com.pelverel.nativegiftsapp.views.fragments.ExploreFragmentDirections
import com.pelverel.nativegiftsapp.views.fragments.SplashScreenFragment
import org.junit.rules.ExternalResource
import org.robolectric.Robolectric
import org.robolectric.android.controller.ActivityController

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
        waitUntil { currentFragment(controller.get()) !is SplashScreenFragment }
        return controller.get()
    }

    override fun after() {
        controllers.forEach { it.pause().stop().destroy() }
    }
}

fun MainActivity.chatViewModel(): ChatConversationsViewModel = ViewModelProvider(this).get(ChatConversationsViewModel::class.java)

/** The app's view of one conversation, found by id. */
fun MainActivity.conversation(id: Int): Conversation? = chatViewModel().conversations.value?.firstOrNull { it.id == id }

/** Opens the item's page as an explore row does, then the chat with its owner from its contact button. */
fun MainActivity.openChatFromItemPage(item: Item) {
    navController(this)
        .navigate(ExploreFragmentDirections.actionExploreFragmentToItemFragment().setItemJSON(Gson().toJson(item)))
    waitUntil { findViewById<View>(R.id.contactOwnerButton) != null }
    tap(R.id.contactOwnerButton)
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

fun MainActivity.pullToRefresh() = pullToRefresh(findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout)!!)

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

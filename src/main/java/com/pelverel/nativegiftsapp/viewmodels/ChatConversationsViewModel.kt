/*
 * Keeps the signed-in user's chat conversations in LiveData, loads them from the backend with a
 * Firebase ID token, and keeps a socket.io connection open so that new-message events refresh
 * single conversations. Most changes mutate the ArrayList held in conversations.value while
 * holding conversationsMutex, then re-post that same list so observers redraw. Outgoing messages
 * are shown at once under a temporary id in the SENDING state. After the POST they become SENT
 * with the backend id, or ERROR on failure. Deletions remove entries at once and put the old list
 * back if the backend call fails, and failures are reported through the networkError and
 * generalError flags.
 */
package com.pelverel.nativegiftsapp.viewmodels

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.github.nkzawa.emitter.Emitter
import com.github.nkzawa.socketio.client.IO
import com.github.nkzawa.socketio.client.Socket
import com.google.android.gms.tasks.Tasks
import com.google.firebase.FirebaseNetworkException
import com.google.firebase.auth.FirebaseAuth
import com.google.gson.Gson
import com.pelverel.nativegiftsapp.StorageManager
import com.pelverel.nativegiftsapp.models.api.APIService
import com.pelverel.nativegiftsapp.models.api.GeneralErrorResponse
import com.pelverel.nativegiftsapp.models.api.GetNewReceivedMessagesBodyRequest
import com.pelverel.nativegiftsapp.models.api.PutConversationRequest
import com.pelverel.nativegiftsapp.models.app_models.Conversation
import com.pelverel.nativegiftsapp.models.app_models.Message
import com.pelverel.nativegiftsapp.models.app_models.MessageState
import com.pelverel.nativegiftsapp.models.app_models.User
import com.pelverel.nativegiftsapp.models.socket_io_models.NewMessageReceived
import com.pelverel.nativegiftsapp.os.NotificationHelper
import com.pelverel.nativegiftsapp.os.randomId
import java.net.SocketTimeoutException
import java.util.Calendar
import java.util.concurrent.ExecutionException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import retrofit2.HttpException

class ChatConversationsViewModel(application: Application): AndroidViewModel(application) {
    private val auth = FirebaseAuth.getInstance()
    private val api = APIService()
    /**
     * Read during list loads and refreshes, so a conversation with this id always gets an unread
     * count of 0.
     */
    var currentlyOpenedConversation: Conversation? = null
    /**
     * Starts as an empty list and is replaced only by full reloads or deletions; every other
     * change edits this list in place and re-posts it.
     */
    val conversations = MutableLiveData<ArrayList<Conversation>>(ArrayList())
    /**
     * Guards reads and in-place edits of conversations.value and of each conversation's messages
     * list, across the coroutines started on Dispatchers.IO.
     */
    val conversationsMutex = Mutex()
    val networkError = MutableLiveData<Boolean>()
    val generalError = MutableLiveData<Boolean>()
    val isProcessing = MutableLiveData<Boolean>()
    /**
     * Set by connectSocket inside a coroutine and cleared by disconnectSocket; null while no
     * connection has been created.
     */
    private var mSocket: Socket? = null

    /**
     * Expects the first event argument to be a JSON string; when it carries a conversationID, that
     * one conversation is refreshed in the background. Parse errors are ignored, so a malformed
     * event changes nothing.
     */
    private val onNewMessageCallback = Emitter.Listener { args ->
        try {
            val newMessageReceived = Gson().fromJson(args[0] as String, NewMessageReceived::class.java)
            newMessageReceived.conversationID?.let {
                refreshConversationFromBackend(it.toInt())
            }
        } catch (e: Exception) {}
    }

    /**
     * After the socket reconnects, the whole list is reloaded, because events sent while the
     * socket was down were not delivered.
     */
    private val onReconnectCallback = Emitter.Listener { args ->
        try {
            getConversationsFromBackend()
        } catch (e: Exception) {}
    }

    init {
        initHelper()
    }

    /**
     * Does nothing unless a user is signed in with a verified email. isProcessing stays true until
     * the list load Job completes, whether it succeeds or fails. The socket is torn down before a
     * new one is created, so repeated calls, such as the reload after a "The item has been
     * deleted" error, never leave two sets of listeners attached.
     */
    fun initHelper(){
        if (auth.currentUser != null && auth.currentUser!!.isEmailVerified) {
            isProcessing.postValue(true)
            getConversationsFromBackend().invokeOnCompletion {
                isProcessing.postValue(false)
            }

            disconnectSocket()
            connectSocket()
        }
    }

    /**
     * Get new messages received from the OTHER partecipant of the given conversation
     */
    private suspend fun getNewReceivedMessages(conversation: Conversation) {
        // Runs while the caller holds conversationsMutex, so other list edits wait for this
        // network round trip; any failure leaves the messages list as it was.
        try {
            if (conversation.messages == null) {
                conversation.messages = ArrayList()
            }

            /**
             * Use the last message received from the other user to get the messages which you
             * haven't received yet
             */

            val lastReceivedMessageId: Int = conversation.messages!!.run {
                // Scans from the newest message back and skips the user's own messages. For ids [5
                // other, 7 other, 9 mine] it skips 9 and returns 7.
                for (i in this.size-1 downTo 0) {
                    if (this[i].sender!!.id == StorageManager.getUser(getApplication<Application>())!!.id) {
                        continue
                    } else {
                        return@run this[i].id!!
                    }
                }
                // With no message from the other side (an empty list, or only own messages), 0 is
                // sent as the starting point.
                return@run 0
            }

            // getIdToken(true) forces a token refresh, and Tasks.await blocks this IO thread. A
            // network failure here arrives as an ExecutionException wrapping
            // FirebaseNetworkException.
            val token = Tasks.await(auth.currentUser!!.getIdToken(true)).token!!
            val responseGetNewReceivedMessages = api.getNewReceivedMessages(
                token,
                conversation.id,
                GetNewReceivedMessagesBodyRequest(lastReceivedMessageId)
            )
            // Appends the server's newer messages after the existing ones, so the list order of
            // the server's reply is kept.
            conversation.messages!!.addAll(responseGetNewReceivedMessages.payload)
        } catch (e: Exception) {}
    }

    /**
     * Zeroes the count on the stored conversation with the same id, not on the object passed in.
     * If no such id exists, the [0] lookup throws and the exception is ignored.
     */
    fun setToZeroUnreadMessages(conversation: Conversation) {
        viewModelScope.launch(Dispatchers.IO) {
            try {
                conversationsMutex.withLock {
                    conversations.value!!.filter { it.id == conversation.id }[0].unreadMessagesCount = 0
                    conversations.postValue(conversations.value)
                }
            } catch (e: Exception) {}
        }
    }

    /**
     * Finds the newest message written by someone else in the given conversation object and sends
     * its id to the backend as read. The search runs under the lock, but the network call runs
     * after the lock is released.
     */
    fun notifyLastMessageRead(conversation: Conversation) {
        viewModelScope.launch(Dispatchers.IO) {
            try {
                var messageToRead: Message? = null
                conversationsMutex.withLock {
                    if (conversation.messages != null) {
                        for (i in conversation.messages!!.size - 1 downTo 0) {
                            if (conversation.messages!![i].sender!!.id == StorageManager.getUser(getApplication<Application>())!!.id) {
                                continue
                            } else {
                                messageToRead = conversation.messages!![i]
                                break
                            }
                        }
                    }
                }

                // Notify backend which message has been read
                if (messageToRead != null) {
                    val token = Tasks.await(auth.currentUser!!.getIdToken(true)).token!!

                    // The request Message carries only the id, with every other field null, so the
                    // backend is told which message was read and nothing else.
                    api.putConversation(
                        token,
                        conversation.id,
                        PutConversationRequest(
                            Message (
                                messageToRead!!.id, null, null, null, null, null, null, null
                            )
                        )
                    )
                }
            } catch (e: Exception) {}
        }
    }

    // SOCKET

    private fun connectSocket() {
        // Runs on IO because building the socket and reading the stored user happen off the main
        // thread. Listeners are attached before connect() so that no early event arrives without a
        // handler.
        viewModelScope.launch(Dispatchers.IO) {
            try {
                val options = IO.Options()
                // The backend identifies the connecting user through this userId query parameter,
                // which is taken from StorageManager's stored user.
                options.query = "userId=${StorageManager.getUser(getApplication<Application>())!!.id}"
                // forceNew makes each call open its own connection instead of sharing one with an
                // earlier socket.
                options.forceNew = true
                // The base URL comes from the backend.url system property, with a fixed default
                // when it is not set; the "/chat" namespace is appended.
                mSocket = IO.socket(System.getProperty("backend.url", "https://backend.example") + "/chat", options)
                mSocket?.let {
                    it.on("NEW_MESSAGE_RECEIVED", onNewMessageCallback)
                    it.on("reconnect", onReconnectCallback)
                    it.connect()
                }
            } catch (e: Exception) {}
        }
    }

    /**
     * Runs synchronously, unlike connectSocket. It removes the exact listener instances that were
     * registered, so an old socket can no longer call into this ViewModel.
     */
    private fun disconnectSocket() {
        try {
            mSocket?.let {
                it.off("NEW_MESSAGE_RECEIVED", onNewMessageCallback)
                it.off("reconnect", onReconnectCallback)
                it.disconnect()
                mSocket = null
            }
        } catch (e: Exception) {}
    }

    // CRUD OPERATIONS
    fun getConversationsFromBackend(): Job {
        // Returns the Job so that initHelper can clear isProcessing on completion. The result
        // replaces the whole list, so message lists loaded earlier into the old conversation
        // objects are not carried over.
        return viewModelScope.launch(Dispatchers.IO) {
            try {
                val token = Tasks.await(auth.currentUser!!.getIdToken(true)).token!!

                val responseGetMyConversations = api.getMyConversations(
                    token
                )

                // The currently opened conversation has no unread messages
                if (currentlyOpenedConversation != null) {
                    // The unread count is fixed on the fresh payload before it is posted, so
                    // observers never see a nonzero count for the open conversation.
                    responseGetMyConversations.payload.filter { it.id ==  currentlyOpenedConversation!!.id }.run {
                        if (this.isNotEmpty()) {
                            this.first().unreadMessagesCount = 0
                        }
                    }
                }

                conversationsMutex.withLock {
                    conversations.postValue(responseGetMyConversations.payload)
                }
            } catch (e: Exception) {
                // A SocketTimeoutException comes from the HTTP call, and an ExecutionException
                // wrapping FirebaseNetworkException comes from the token fetch; both count as
                // network errors, and anything else is a general error.
                if (e is SocketTimeoutException || (e is ExecutionException && e.cause is FirebaseNetworkException)) {
                    networkError.postValue(true)
                } else {
                    generalError.postValue(true)
                }
            }
        }
    }

    /**
     * Removes the conversation from the UI before asking the backend. If the notification removal,
     * the token fetch or the DELETE fails, the previous list is posted back and an error flag is
     * set.
     */
    fun deleteConversation(conversationId: Int) {
        viewModelScope.launch(Dispatchers.IO) {
            conversationsMutex.withLock {
                val oldValue: ArrayList<Conversation>? = conversations.value
                try {
                    // Builds a new ArrayList instead of removing in place, so oldValue still holds
                    // the untouched list for the rollback.
                    val newValue: ArrayList<Conversation> = ArrayList(conversations.value!!.filter {
                        it.id != conversationId
                    })

                    conversations.postValue(newValue)

                    // Delete notification
                    NotificationHelper(getApplication<Application>()).deleteConversationNotification(conversationId)

                    val token = Tasks.await(auth.currentUser!!.getIdToken(true)).token!!

                    api.deleteConversation(token, conversationId)
                } catch (e: Exception) {
                    conversations.postValue(oldValue)
                    isProcessing.postValue(false)

                    if (e is SocketTimeoutException || (e is ExecutionException && e.cause is FirebaseNetworkException)) {
                        networkError.postValue(true)
                    } else {
                        generalError.postValue(true)
                    }
                }
            }
        }
    }

    /**
     * Does the same optimistic delete for every conversation about one item, and returns the Job
     * so callers can wait for it. Conversations with no item are always kept.
     */
    fun deleteConversationsAboutItem(itemId: Int): Job {
        return viewModelScope.launch(Dispatchers.IO) {
            conversationsMutex.withLock {
                val oldValue: ArrayList<Conversation>? = conversations.value
                try {
                    // 1) Remove notifications
                    conversations.value!!.filter {
                        it.item != null && it.item!!.id == itemId
                    }.forEach {
                        // Notifications are removed before the list is filtered, because the ids
                        // are read from the list as it was before removal.
                        NotificationHelper(getApplication<Application>()).deleteConversationNotification(it.id)
                    }

                    // 2) Remove conversations about user's deleted item
                    conversations.postValue(ArrayList(conversations.value!!.filter {
                        it.item == null || it.item!!.id != itemId
                    }))

                    val token = Tasks.await(auth.currentUser!!.getIdToken(true)).token!!

                    api.deleteAllConversationsAboutItem(token, itemId)
                } catch (e: Exception) {
                    // Restore conversations list
                    conversations.postValue(oldValue)
                    isProcessing.postValue(false)

                    // Notify appropriate error
                    if (e is SocketTimeoutException || (e is ExecutionException && e.cause is FirebaseNetworkException)) {
                        networkError.postValue(true)
                    } else {
                        generalError.postValue(true)
                    }
                }
            }
        }
    }

    /**
     * Fetches the full list and picks the conversation with this id; if none matches, the [0]
     * lookup throws and the refresh is dropped silently. A conversation that is not stored yet is
     * appended; a stored one has its unread count and last message updated in place.
     */
    private fun refreshConversationFromBackend(conversationId: Int) {
        viewModelScope.launch(Dispatchers.IO) {
            try {
                val token = Tasks.await(auth.currentUser!!.getIdToken(true)).token!!

                val conversationFromBackend = api.getMyConversations(
                    token
                ).payload.filter {
                    it.id == conversationId
                }[0]

                conversationsMutex.withLock {
                    // 1) Check if the conversation already exists in the variable "conversations";
                    // if it doesn't, just add it
                    if (conversations.value!!.none { it.id == conversationId }) {
                        conversations.value!!.add(conversationFromBackend)
                    } else {
                        val conversation = conversations.value!!.filter {
                            it.id == conversationId
                        }[0]

                        // 2) Update unread messages count and last message
                        conversation.unreadMessagesCount = conversationFromBackend.unreadMessagesCount
                        // Copied from the server first; when messages are already loaded,
                        // syncLastMessageReference may replace it below with the newest SENT local
                        // message.
                        conversation.last_message = conversationFromBackend.last_message

                        // The currently opened conversation has no unread messages
                        if (currentlyOpenedConversation != null && currentlyOpenedConversation!!.id == conversation.id) {
                            conversation.unreadMessagesCount = 0
                        }

                        // 3) Get new received messages, if any
                        if (conversation.messages != null) {
                            getNewReceivedMessages(conversation)
                            syncLastMessageReference(conversation)
                        }
                    }

                    conversations.postValue(conversations.value)
                }
            } catch (e: Exception) {}
        }
    }

    /**
     * Uses getIdToken(false), so a cached token may be reused instead of forcing a refresh as the
     * other calls do.
     */
    fun getMessagesFromBackend(conversationId: Int) {
        viewModelScope.launch(Dispatchers.IO) {
            try {
                isProcessing.postValue(true)

                val token = Tasks.await(auth.currentUser!!.getIdToken(false)).token!!

                val responseGetMessages = api.getMessages(
                    token,
                    conversationId
                )

                conversationsMutex.withLock {
                    val conversation = conversations.value!!.filter {
                        it.id == conversationId
                    }[0]

                    // Replaces the whole local messages list with the server's list, including any
                    // local messages still in SENDING or ERROR.
                    conversation.messages = responseGetMessages.payload
                    syncLastMessageReference(conversation)

                    conversations.postValue(conversations.value)
                    isProcessing.postValue(false)
                }
            } catch (e: Exception) {
                isProcessing.postValue(false)

                if (e is SocketTimeoutException || (e is ExecutionException && e.cause is FirebaseNetworkException)) {
                    networkError.postValue(true)
                } else {
                    generalError.postValue(true)
                }
            }
        }
    }

    /**
     * Sets last_message to the newest message whose state is SENT, and a null state counts as
     * SENT. For states [SENT, SENDING, ERROR] it picks index 0, and if no message qualifies,
     * last_message is left unchanged.
     */
    private fun syncLastMessageReference(conversation: Conversation) {
        if (conversation.messages != null && conversation.messages!!.isNotEmpty()) {
            for (i in conversation.messages!!.size - 1 downTo 0) {
                if (conversation.messages!![i].messageState ?: MessageState.SENT == MessageState.SENT) {
                    // Setting the last message whose state is SENT
                    conversation.last_message = conversation.messages!![i]
                    return
                }
            }
        }
    }

    /**
     * Works in three phases: add a SENDING message under a random temporary id, then POST the
     * text, then match the temporary id to the backend id. A failure in either of the first two
     * phases skips to the ERROR handling at the end.
     */
    fun sendMessage(conversation: Conversation, text: String) {
        viewModelScope.launch(Dispatchers.IO) {
            var ex: Exception? = null

            // 1) When the user sends a new temporary message add a temporary id to keep track of that message
            val theTemporaryId = randomId()

            try {
                conversationsMutex.withLock {
                    val storedConversation = conversations.value!!.filter {
                        it.id == conversation.id
                    }[0]

                    // Fields in order: no backend id yet, the temporary id used for matching
                    // later, the text, the "Text" type, a sender holding only the user's id, the
                    // conversation, the current time, and the SENDING state.
                    val temporaryMessage = Message (
                        null,
                        theTemporaryId,
                        text,
                        "Text",
                        User(
                            StorageManager.getUser(getApplication<Application>())!!.id, null, null, null
                        ),
                        conversation,
                        Calendar.getInstance().time,
                        MessageState.SENDING
                    )

                    if (storedConversation.messages == null) {
                        storedConversation.messages = ArrayList()
                    }

                    storedConversation.messages!!.add(temporaryMessage)
                    conversations.postValue(conversations.value)
                }
            } catch (e: Exception) {
                ex = e
            }

            // Runs only when the temporary message was stored and posted, so there is always a
            // local entry to update.
            try {
                // If no exceptions message has been correctly inserted inside the
                // "conversation.messages" variable and performed the round trip into the
                // "postValue" function
                if (ex == null) {
                    val token = Tasks.await(auth.currentUser!!.getIdToken(true)).token!!

                    // The request body carries only the text and the "Text" type; the backend
                    // assigns the id, sender and time.
                    val postMessageResponse = api.postMessage(
                        token,
                        conversation.id,
                        Message (
                            null, null, text, "Text", null, null, null, null
                        )
                    )

                    val actualMessage = postMessageResponse.payload

                    // 2) Get the right message id from the backend based on its temporary id and assign it to the correct message
                    // 3) Remove from the message the temporary id
                    conversationsMutex.withLock {
                        // The conversation is looked up again because a full reload may have
                        // replaced the list while the POST was running.
                        val conversation = conversations.value!!.filter {
                            it.id == conversation.id
                        }[0]

                        val message = conversation.messages!!.filter {
                            it.temporaryId == theTemporaryId
                        }

                        // Empty when the list was reloaded in the meantime and the temporary
                        // message is gone; then nothing is updated.
                        if (message.isNotEmpty()) {
                            message[0].id = actualMessage.id
                            message[0].temporaryId = null
                            message[0].messageState = MessageState.SENT
                            syncLastMessageReference(conversation)

                            conversations.postValue(conversations.value)
                        }
                    }
                }
            } catch (e: Exception) {
                ex = e
            }

            // When the backend's error body says "The item has been deleted", everything is
            // reloaded through initHelper. Failures while reading that error body are ignored, and
            // the message is still marked ERROR afterwards.
            if (ex != null) {
                // If the item has been deleted, reload everything
                if (ex is HttpException) {
                    try {
                        if (Gson().fromJson(
                                ex.response()!!.errorBody()!!.string(),
                                GeneralErrorResponse::class.java
                            ).payload!!.error == "The item has been deleted"
                        ) {
                            initHelper()
                        }
                    } catch (e: Exception) { }
                }

                conversationsMutex.withLock {
                    val conversation = conversations.value!!.filter {
                        it.id == conversation.id
                    }[0]

                    val messageToUpdateIndex = conversation.messages!!.indexOfFirst { message -> message.temporaryId == theTemporaryId }

                    // Only the entry that still carries this temporary id is marked ERROR; keeping
                    // the temporary id is what lets retrySendingMessage find it later.
                    if (messageToUpdateIndex > -1) {
                        conversation.messages!![messageToUpdateIndex].messageState = MessageState.ERROR

                        conversations.postValue(conversations.value)
                    }
                }
            }
        }
    }

    /**
     * Fetches the conversation about an item with a given participant only when no stored
     * conversation already matches both the item id and that participant. The lock is held across
     * the network call, so two quick calls cannot both add it.
     */
    fun getConversationFromBackend(itemId: Int, otherPartecipantId: Int) {
        viewModelScope.launch(Dispatchers.IO) {
            try {
                conversationsMutex.withLock {
                    val conversationAlreadyLoaded = conversations.value!!.any {
                        // A conversation with no item never matches, because it.item?.id is then
                        // null.
                        it.item?.id == itemId && it.partecipants.any {
                            partecipant -> partecipant.id == otherPartecipantId
                        }
                    }

                    if (!conversationAlreadyLoaded) {
                        isProcessing.postValue(true)

                        val token = Tasks.await(auth.currentUser!!.getIdToken(true)).token!!

                        val apiResponse = api.getConversation(
                            token,
                            itemId,
                            otherPartecipantId
                        )

                        // The fetched conversation is appended to the end of the stored list.
                        conversations.value!!.add(apiResponse.payload)

                        conversations.postValue(conversations.value)
                        isProcessing.postValue(false)
                    }
                }
            } catch (e: Exception) {
                isProcessing.postValue(false)

                if (e is SocketTimeoutException || (e is ExecutionException && e.cause is FirebaseNetworkException)) {
                    networkError.postValue(true)
                } else {
                    generalError.postValue(true)
                }
            }
        }
    }

    /**
     * 1) Get the message about the specific conversation
     * 2) Set that message's state to SENDING
     * 3) Re-send the message
     * @param messageToRetry The message whose sending failed
     */
    fun retrySendingMessage(messageToRetry: Message) {
        // Uses the same three phases as sendMessage, but finds the existing failed entry by
        // temporary id and sends messageToRetry.payload again. It needs
        // messageToRetry.conversation to be non-null.
        viewModelScope.launch(Dispatchers.IO) {
            var ex: Exception? = null

            try {
                conversationsMutex.withLock {
                    // 1) Get the respective conversation from the message to retry
                    val messageToRetryIndex = conversations
                        .value!!
                        .filter { it.id == messageToRetry.conversation!!.id }[0]
                        .messages!!
                        .indexOfFirst { message -> message.temporaryId != null && message.temporaryId == messageToRetry.temporaryId }

                    // 2) Set the message's state to Sending instead of Error
                    if (messageToRetryIndex > -1) {
                        // The entry goes back to SENDING before the network call, so the UI shows
                        // the retry while it runs.
                        conversations
                            .value!!
                            .filter { it.id == messageToRetry.conversation!!.id }[0]
                            .messages!![messageToRetryIndex]
                            .messageState = MessageState.SENDING

                        /**
                         * NEVER EVER FORGET the following line of code; remind the recyclerview
                         * adapter behaviour about data
                         */
                        conversations.postValue(conversations.value)
                    }
                }
            } catch (e: Exception) {
                ex = e
            }

            try {
                // If no exceptions message
                if (ex == null) {
                    val token = Tasks.await(auth.currentUser!!.getIdToken(true)).token!!

                    val postMessageResponse = api.postMessage(
                        token,
                        messageToRetry.conversation!!.id,
                        Message(
                            null, null, messageToRetry.payload, "Text", null, null, null, null
                        )
                    )

                    val actualMessage = postMessageResponse.payload

                    // 2) Get the right message id from the backend based on its temporary id and assign it to the correct message
                    // 3) Remove from the message the temporary id
                    conversationsMutex.withLock {
                        val conversation = conversations.value!!.filter {
                            it.id == messageToRetry.conversation!!.id
                        }[0]

                        val message = conversation.messages!!.filter {
                            // The non-null check matters because sent messages have a null
                            // temporaryId; without it, retrying a message whose temporaryId is
                            // null would match the first sent message.
                            it.temporaryId != null && it.temporaryId == messageToRetry.temporaryId
                        }

                        if (message.isNotEmpty()) {
                            message[0].id = actualMessage.id
                            message[0].temporaryId = null
                            message[0].messageState = MessageState.SENT
                            syncLastMessageReference(conversation)

                            conversations.postValue(conversations.value)
                        }
                    }
                }
            } catch (e: Exception) {
                ex = e
            }

            if (ex != null) {
                // If the item has been deleted, reload everything
                if (ex is HttpException) {
                    try {
                        if (Gson().fromJson(
                                ex.response()!!.errorBody()!!.string(),
                                GeneralErrorResponse::class.java
                            ).payload!!.error == "The item has been deleted"
                        ) {
                            initHelper()
                        }
                    } catch (e: Exception) { }
                }

                // Marks the retried entry ERROR again, so it remains eligible for another retry.
                conversationsMutex.withLock {
                    val conversation = conversations.value!!.filter {
                        it.id == messageToRetry.conversation!!.id
                    }[0]

                    val messageToUpdateIndex = conversation.messages!!.indexOfFirst { message -> message.temporaryId != null && message.temporaryId == messageToRetry.temporaryId }

                    if (messageToUpdateIndex > -1) {
                        conversation.messages!![messageToUpdateIndex].messageState = MessageState.ERROR

                        conversations.postValue(conversations.value)
                    }
                }
            }
        }
    }

    /**
     * Drops the socket listeners and the connection when the ViewModel is destroyed, so no later
     * event refreshes a cleared ViewModel.
     */
    override fun onCleared() {
        super.onCleared()
        disconnectSocket()
    }
}

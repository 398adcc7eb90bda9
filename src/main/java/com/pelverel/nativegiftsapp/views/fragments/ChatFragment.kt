/*
 * Shows one chat conversation with another user about an item and lets the current user send
 * messages in it. onActivityCreated reads the navigation arguments, fills the header, takes the
 * activity-scoped view models and then observes the conversation list, so the remaining work
 * happens inside that observer. On each emission getConversation picks the matching conversation:
 * if none is found it is requested from the backend, if it has no messages they are requested,
 * otherwise the adapter is refilled and the list may scroll to the bottom. The resolved
 * conversation field is shared by the send button and onDestroyView. The open-conversation id in
 * StorageManager is set while the chat is shown and cleared when the view is destroyed.
 */
package com.pelverel.nativegiftsapp.views.fragments

import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.Navigation
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.google.gson.Gson
import com.pelverel.nativegiftsapp.R
import com.pelverel.nativegiftsapp.StorageManager
import com.pelverel.nativegiftsapp.models.app_models.Conversation
import com.pelverel.nativegiftsapp.models.app_models.Item
import com.pelverel.nativegiftsapp.models.app_models.Message
import com.pelverel.nativegiftsapp.models.app_models.MessageState
import com.pelverel.nativegiftsapp.models.app_models.User
import com.pelverel.nativegiftsapp.os.GlideApp
import com.pelverel.nativegiftsapp.os.NotificationHelper
import com.pelverel.nativegiftsapp.viewmodels.ChatConversationsViewModel
import com.pelverel.nativegiftsapp.viewmodels.MyItemsViewModel
import com.pelverel.nativegiftsapp.views.showInfoDialog
import com.pelverel.nativegiftsapp.views.showKeyboard
import com.pelverel.nativegiftsapp.views.activities.MainActivity
import com.pelverel.nativegiftsapp.views.adapters.MessagesListAdapter

class ChatFragment : Fragment() {
    internal lateinit var viewModel: ChatConversationsViewModel

    internal lateinit var adapter: MessagesListAdapter
    /**
     * Stays null until the conversations observer finds a match; the send button and onDestroyView
     * depend on it being set.
     */
    var conversation: Conversation? = null
    /**
     * -1 means no id was known, so getConversation matches by item and participant instead of by
     * id.
     */
    var conversationId: Int = -1
    /**
     * Null when no item JSON was passed, which this screen treats as a deleted item: sending is
     * blocked and a placeholder header is shown.
     */
    var item: Item? = null
    var otherPartecipant: User? = null

    private lateinit var myItemsViewModel: MyItemsViewModel


    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_chat, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // Must run first because disableSendMessageIfNecessary and setupActionBar read item and
        // otherPartecipant.
        getArgs()

        disableSendMessageIfNecessary()

        setupActionBar()

        (activity as? MainActivity)?.hideNavView()


        // Both view models are scoped to the activity, so their LiveData and
        // currentlyOpenedConversation are shared with other fragments of that activity.
        viewModel = ViewModelProvider(requireActivity()).get(ChatConversationsViewModel::class.java)

        myItemsViewModel = ViewModelProvider(requireActivity()).get(MyItemsViewModel::class.java)

        // Must come after viewModel is assigned, because the adapter receives it and reading an
        // unset lateinit property throws.
        setupMessagesRecyclerView()
        setListeners()
        observeViewModel()


    }

    /**
     * Without an item, the field cannot take focus, so nothing can be typed; a tap shows an
     * explanation dialog instead.
     */
    private fun disableSendMessageIfNecessary(){
        if (item == null){
            requireView().findViewById<AppCompatEditText>(R.id.messageEditText).isFocusable = false
            requireView().findViewById<AppCompatEditText>(R.id.messageEditText).setOnClickListener{
                showInfoDialog(requireContext(), getString(R.string.can_not_send_message_item_deleted))
            }
        }

    }

    private fun getArgs(){
        arguments?.let {
            conversationId = ChatFragmentArgs.fromBundle(it).conversationId
            // Each JSON argument is decoded with Gson only when present; a missing one leaves the
            // field null.
            ChatFragmentArgs.fromBundle(it).itemJSON?.let { json ->
                item = Gson().fromJson(json, Item::class.java)
            }
            ChatFragmentArgs.fromBundle(it).otherPartecipantJSON?.let { json ->
                otherPartecipant = Gson().fromJson(json, User::class.java)
            }
        }
    }

    fun setupMessagesRecyclerView() {
        val arrayListMessages = arrayListOf<Message>()
        adapter =  MessagesListAdapter(this, requireContext(), arrayListMessages, viewModel)
        val llm = LinearLayoutManager(this.context)
        // Anchors the content to the bottom so the newest message sits just above the input.
        llm.stackFromEnd = true

        requireView().findViewById<RecyclerView>(R.id.messagesRecyclerView).layoutManager = llm
        requireView().findViewById<RecyclerView>(R.id.messagesRecyclerView).adapter = adapter
    }

    private fun showSpinner(){
        requireView().findViewById<ConstraintLayout>(R.id.spinnerLayout).visibility = View.VISIBLE
        // The empty listener consumes taps, so views under the overlay cannot be clicked while it
        // is shown.
        requireView().findViewById<ConstraintLayout>(R.id.spinnerLayout).setOnClickListener {  }
    }

    private fun hideSpinner(){
        requireView().findViewById<ConstraintLayout>(R.id.spinnerLayout).visibility = View.GONE
    }

    /**
     * Returns the first matching conversation or null. With an id, it matches on id alone.
     * Otherwise it needs the same item id and the other user among the participants, e.g. item 7
     * and user 3 match a conversation whose item.id is 7 and whose partecipants include id 3. In
     * that mode item and otherPartecipant must be non-null, and conversations with a null item
     * never match.
     */
    internal fun getConversation(conversations: ArrayList<Conversation>): Conversation?{
        val conversationFiltered = conversations.filter {
            if (conversationId != -1){ // opened from conversation VM
                it.id == conversationId
            }else{
                // item null means that the item associated with the conversation has been deleted
                if (it.item != null){
                    it.item.id == item!!.id && it.partecipants.any { it.id == otherPartecipant!!.id }
                }else{
                    false
                }
            }
        }
        return if (conversationFiltered.isNotEmpty()){
            conversationFiltered[0]
        }else{
            null
        }
    }

    internal fun updateTopView(){
        if (conversation != null){
            // Reset to GONE first so a banner shown for an earlier emission is hidden when the
            // item is present again.
            requireView().findViewById<ConstraintLayout>(R.id.deletedStatusView).visibility = View.GONE
            if (conversation!!.item == null){
                requireView().findViewById<ConstraintLayout>(R.id.deletedStatusView).visibility = View.VISIBLE
            }
            requireView().findViewById<ConstraintLayout>(R.id.chat_top_view).visibility = View.VISIBLE

        }
    }

    private fun observeViewModel(){
        viewModel.conversations.observe(viewLifecycleOwner, Observer {
            //get the conversation
            conversation = getConversation(it)
            // Not in the list yet, so it is requested by item and participant ids; this path
            // requires both to be non-null.
            if (conversation == null){
                // The conversation has never been opened and we have to create it and load it from backend
                viewModel.getConversationFromBackend(item!!.id, otherPartecipant!!.id!!)
            }else{
                //update top view
                updateTopView()
                // Marking the conversation as open in both places is undone in onDestroyView.
                viewModel.currentlyOpenedConversation = conversation
                //in order to avoid receiving notifications from this conversation
                StorageManager.currentlyOpenedConversation = conversation!!.id

                val notificationHelper = NotificationHelper(requireContext())
                // Removes any notification already shown for this conversation.
                notificationHelper.deleteConversationNotification(conversation!!.id)


                // A null list triggers a fetch, while an empty list goes to the else branch and
                // opens the keyboard.
                if (conversation!!.messages == null){
                    // The conversation has just been created and has to get the messages from backend
                    viewModel.getMessagesFromBackend(conversation!!.id)
                }else{
                    // Measured before replaceMessages, so it reflects the old list.
                    val lastPositionVisible = (requireView().findViewById<RecyclerView>(R.id.messagesRecyclerView).layoutManager as LinearLayoutManager).findLastCompletelyVisibleItemPosition()
                    var smoothScroll = true
                    // Auto-scroll is skipped only when the user has scrolled up and the last
                    // message is not being sent. For example, with 20 rows and position 15 last
                    // fully visible, 15 < 18 stops the scroll unless the last message is SENDING.
                    // With an empty adapter the position is -1, -1 < -2 is false, and last() is
                    // not evaluated.
                    if ((lastPositionVisible < adapter.itemCount - 2)
                        && conversation!!.messages!!.last().messageState != MessageState.SENDING){
                        smoothScroll = false
                    }

                    val messages = conversation!!.messages!!
                    adapter.replaceMessages(messages)

                    // if the messagesRecyclerView is empty show the keyboard
                    if (adapter.itemCount == 0){
                        showKeyboard(requireView().findViewById<AppCompatEditText>(R.id.messageEditText), requireContext())
                    }
                    // The 500 ms delay gives the adapter time to apply the new list. The catch
                    // absorbs the exception requireView throws if the view is gone by then.
                    Handler(Looper.getMainLooper()).postDelayed({
                        try {
                            if (smoothScroll){
                                requireView().findViewById<RecyclerView>(R.id.messagesRecyclerView)
                                    .smoothScrollToPosition(adapter.itemCount - 1)
                            }
                        }catch (e: Exception){}
                    }, 500)
                }
            }
        })

        // The spinner is shared with myItemsViewModel's isProcessing, so whichever emits last
        // decides whether it is visible.
        viewModel.isProcessing.observe(viewLifecycleOwner, Observer {
            if (it){
                showSpinner()
            }else{
                hideSpinner()
            }
        })

        // Resetting to false stops LiveData from showing the dialog again when it re-delivers the
        // latest value to a new observer.
        viewModel.networkError.observe(viewLifecycleOwner, Observer {
            if (it) {
                showInfoDialog(requireContext(),getString(R.string.network_error))
                //reset
                viewModel.networkError.value = false
            }
        })
        viewModel.generalError.observe(viewLifecycleOwner, Observer {
            if (it) {
                showInfoDialog(requireContext(),getString(R.string.general_error))
                //reset
                viewModel.generalError.value = false
            }
        })

        // Operations from the items view model drive the same spinner and error dialogs.
        myItemsViewModel.isProcessing.observe(viewLifecycleOwner, Observer {
            if (it) {
                showSpinner()
            } else {
                hideSpinner()
            }
        })

        myItemsViewModel.networkError.observe(viewLifecycleOwner, Observer {
            if (it) {
                showInfoDialog(requireContext(),getString(R.string.network_error))
                //reset
                myItemsViewModel.networkError.value = false
            }
        })
        myItemsViewModel.generalError.observe(viewLifecycleOwner, Observer {
            if (it) {
                showInfoDialog(requireContext(),getString(R.string.general_error))
                //reset
                myItemsViewModel.generalError.value = false
            }
        })
    }

    private fun setupActionBar(){
        // Throws if no participant JSON was passed.
        requireView().findViewById<TextView>(R.id.usernameTextView).text = otherPartecipant!!.username
        requireView().findViewById<TextView>(R.id.itemNameTextView).text = if (item != null) item!!.title else getString(R.string.item_deleted)

        if (item != null){
            // Loads the item's first image; this needs a non-null, non-empty images list.
            GlideApp.with(requireView().findViewById<ImageView>(R.id.item_image))
                .load(item!!.images!![0])
                .diskCacheStrategy(DiskCacheStrategy.DATA)
                .apply(RequestOptions.circleCropTransform())
                .placeholder(R.drawable.item_image_placeholder)
                .error(R.drawable.item_image_placeholder)
                .into(requireView().findViewById<ImageView>(R.id.item_image))
        } else {
            // A deleted item shows the placeholder with the same circular crop.
            GlideApp.with(requireView().findViewById<ImageView>(R.id.item_image))
                .load(R.drawable.item_image_placeholder)
                .diskCacheStrategy(DiskCacheStrategy.DATA)
                .apply(RequestOptions.circleCropTransform())
                .placeholder(R.drawable.item_image_placeholder)
                .error(R.drawable.item_image_placeholder)
                .into(requireView().findViewById<ImageView>(R.id.item_image))
        }
    }


    private fun setListeners() {
        val textChangeListener = object: TextWatcher {
                override fun afterTextChanged(s: Editable) {
                    // The button is enabled only while text is present and is greyed out
                    // otherwise.
                    requireView().findViewById<ImageButton>(R.id.sendButton).isEnabled = s.isNotEmpty()
                    requireView().findViewById<ImageButton>(R.id.sendButton).setColorFilter(if (requireView().findViewById<ImageButton>(R.id.sendButton).isEnabled) ContextCompat.getColor(requireContext(), R.color.blackText) else Color.parseColor("#9E9E9E"))
                }
                override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {// Nothing to do here
                }
                override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {// Nothing to do here
                }
        }
        requireView().findViewById<AppCompatEditText>(R.id.messageEditText).addTextChangedListener(textChangeListener)

        requireView().findViewById<ImageButton>(R.id.sendButton).setOnClickListener {
            // Whitespace-only text passes the watcher's non-empty check, so it is cleared here
            // instead of sent; clearing also disables the button through the watcher.
            if (requireView().findViewById<AppCompatEditText>(R.id.messageEditText).text.toString().isBlank()) {
                requireView().findViewById<AppCompatEditText>(R.id.messageEditText).setText("")
                return@setOnClickListener
            }

            // Requires the observer to have resolved the conversation already.
            viewModel.sendMessage(conversation!!, requireView().findViewById<AppCompatEditText>(R.id.messageEditText).text.toString())
            
            // Clearing the field after sending disables the button again through the watcher.
            requireView().findViewById<AppCompatEditText>(R.id.messageEditText).setText("")
        }
        

        requireView().findViewById<View>(R.id.itemInActionbar).setOnClickListener {
            // Taps on the header do nothing when the item was deleted.
            if (item != null){
                val action = ChatFragmentDirections.actionChatFragmentToChatItemDeatilsFragment(item!!.id)
                Navigation.findNavController(requireView()).navigate(action)
            }
        }

        requireView().findViewById<Toolbar>(R.id.toolbar).setNavigationOnClickListener {
           // Pops the back stack, which leads to onDestroyView clearing the open-conversation
           // state.
           Navigation.findNavController(requireView()).popBackStack()
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()

        // Set the open conversation to null in the viewmodel and in the storage manager
        viewModel.currentlyOpenedConversation = null
        // Paired with the assignment in the observer, which keeps notifications for this
        // conversation from being received while it is open.
        StorageManager.currentlyOpenedConversation = null

        // Set the unread messages to 0 and notify the last read message
        if (conversation != null){
            // Runs only if a conversation was resolved while the screen was shown.
            viewModel.setToZeroUnreadMessages(conversation!!)
            viewModel.notifyLastMessageRead(conversation!!)
        }


    }
}

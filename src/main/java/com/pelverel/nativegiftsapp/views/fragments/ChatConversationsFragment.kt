/*
 * Shows the user's chat conversations, backed by a ChatConversationsViewModel taken from the host
 * activity's ViewModelStore, so its data outlives this fragment's view. onActivityCreated wires
 * things up in order: it shows the nav view, fetches the view model, builds the adapter,
 * subscribes to LiveData, follows any pending notification and hooks pull-to-refresh. Conversation
 * updates are filtered, sorted and handed to the adapter, while the processing and error flags
 * drive the spinner and one-shot dialogs.
 */
package com.pelverel.nativegiftsapp.views.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.Navigation
import androidx.recyclerview.widget.LinearLayoutManager
import com.google.gson.Gson
import com.pelverel.nativegiftsapp.R
import com.pelverel.nativegiftsapp.os.NotificationHelper
import com.pelverel.nativegiftsapp.viewmodels.ChatConversationsViewModel
import com.pelverel.nativegiftsapp.views.activities.MainActivity
import com.pelverel.nativegiftsapp.views.adapters.ConversationsListAdapter
import com.pelverel.nativegiftsapp.views.showInfoDialog
import kotlinx.android.synthetic.main.fragment_chat_conversations.*

class ChatConversationsFragment : Fragment() {

    private lateinit var viewModel : ChatConversationsViewModel
    private lateinit var adapter : ConversationsListAdapter


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_chat_conversations, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        setupActivity()
        viewModel = ViewModelProvider(requireActivity()).get(ChatConversationsViewModel::class.java)
        // The adapter takes the view model, so it must be built after the assignment above and
        // before observeViewModel, whose conversation observer uses the lateinit adapter.
        setupRecyclerView()
        observeViewModel()
        checkNotification()
        setListeners()
    }

    private fun setListeners() {
        swipeRefreshLayout.setOnRefreshListener {
            // A pull-to-refresh reloads through initHelper; the indicator is cleared when
            // isProcessing turns false and hideSpinner runs.
            viewModel.initHelper()
        }
    }

    private fun checkNotification() {
        val mainActivity = (activity as MainActivity)
        // The pending notification is consumed once: it is cleared before navigating, so returning
        // to this fragment does not open the same chat again.
        mainActivity.messageReceivedNotificationIntentParam?.let {
            val action = ChatConversationsFragmentDirections.actionChatConversationsFragmentToChatFragment()
            // The conversation's item and other participant travel to the chat screen as JSON
            // strings in the navigation arguments.
            action.itemJSON = Gson().toJson(it.item)
            action.otherPartecipantJSON = Gson().toJson(it.otherPartecipant)
            mainActivity.messageReceivedNotificationIntentParam = null
            Navigation.findNavController(requireView()).navigate(action)
        }
    }

    private fun setupActivity() {
        (activity as MainActivity).showNavView()
    }

    private fun setupRecyclerView(){
        adapter = ConversationsListAdapter(requireContext(), Navigation.findNavController(requireView()), viewModel)
        conversationsRecyclerView.layoutManager = LinearLayoutManager(context)
        conversationsRecyclerView.adapter = adapter
    }

    fun showSpinner(){
        // While the swipe indicator is already spinning, the full-screen spinner stays hidden, so
        // only one loading indicator shows.
        if(!swipeRefreshLayout.isRefreshing) {
            swipeRefreshLayout.isRefreshing = false
            spinnerLayout.visibility = View.VISIBLE
        }
    }

    fun hideSpinner(){
        swipeRefreshLayout.isRefreshing = false
        spinnerLayout.visibility = View.GONE
    }

    private fun observeViewModel(){
        viewModel.conversations.observe(viewLifecycleOwner, Observer { conversations ->
            val orderedConversations = conversations.filter { it.last_message != null }.sortedByDescending { it.last_message!!.createdAt!! }
            // For example, if every conversation lacks a last message, the list is empty and the
            // placeholder is shown.
            if(orderedConversations.isEmpty()){
                noConversationsLayout.visibility = View.VISIBLE
            }else{
                noConversationsLayout.visibility = View.GONE
            }
            adapter.replaceConversations(orderedConversations)
            // nothing left unread: clear the unread messages notification
            if(orderedConversations.none { it.unreadMessagesCount != 0 })
            {
                // none() is true for an empty list, so the notification is also cleared when there
                // are no conversations.
                NotificationHelper(requireContext()).deleteUnreadMessagesCountNotification()
            }
        })
        viewModel.isProcessing.observe(viewLifecycleOwner, Observer { isProcessing ->
            if(isProcessing){
                showSpinner()
            }else{
                hideSpinner()
            }
        })
        viewModel.networkError.observe(viewLifecycleOwner, Observer { error ->
            if(error){
                requireContext().showInfoDialog(getString(R.string.network_error))
                // Resetting the flag stops the dialog from showing again when LiveData redelivers
                // its last value to a new observer.
                viewModel.networkError.value = false
            }
        })
        viewModel.generalError.observe(viewLifecycleOwner, Observer { error ->
            if(error){
                requireContext().showInfoDialog(getString(R.string.general_error))
                viewModel.generalError.value = false
            }
        })
    }

    // A host that is not a MainActivity skips this call instead of throwing.
    override fun onResume() {
        super.onResume()
        (activity as? MainActivity)?.showNavView()
    }


}

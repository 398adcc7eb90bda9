/*
 * Shows one of the user's items, chosen by an id passed as a navigation argument, and lets the
 * user edit or delete it. onActivityCreated reads the id, gets two view models shared through the
 * activity and registers observers. The items-list observer either fills the screen with the
 * matching item or, once the id is gone from the list, tells the user and pops back. Both delete
 * paths end in the items view model's deleteItem, and its isProcessing flag shows or hides a
 * spinner overlay. The network and general error flags each show a dialog and are then reset to
 * false.
 */
package com.pelverel.nativegiftsapp.views.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.Navigation.findNavController
import androidx.viewpager2.widget.ViewPager2
import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator
import com.google.gson.Gson
import com.pelverel.nativegiftsapp.R
import com.pelverel.nativegiftsapp.models.app_models.Item
import com.pelverel.nativegiftsapp.os.NotificationHelper
import com.pelverel.nativegiftsapp.os.getFirstThreeMonthLetter
import com.pelverel.nativegiftsapp.os.isToday
import com.pelverel.nativegiftsapp.os.isYesterday
import com.pelverel.nativegiftsapp.viewmodels.ChatConversationsViewModel
import com.pelverel.nativegiftsapp.viewmodels.MyItemsViewModel
import com.pelverel.nativegiftsapp.views.adapters.ImageViewFragmentAdapter
import com.pelverel.nativegiftsapp.views.activities.MainActivity
import com.pelverel.nativegiftsapp.views.showConfirmationDialog
import com.pelverel.nativegiftsapp.views.showInfoDialog
import java.text.SimpleDateFormat
import java.util.Date

class MyItemDeatilsFragment : Fragment() {


    /**
     * Stays 0 when the fragment has no arguments bundle, so the items observer would then only
     * match an item whose id is 0.
     */
    private var itemId: Int = 0
    private lateinit var viewModel: MyItemsViewModel
    private lateinit var chatConversationsViewModel: ChatConversationsViewModel

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_my_item_details_fragment, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        setupActivity()
        // getArgs runs before observeViewModel, so itemId is already set when the items observer
        // filters by it.
        getArgs()
        // Both view models are scoped to the activity, so this screen observes the same items list
        // that deleteItem changes.
        viewModel= ViewModelProvider(requireActivity()).get(MyItemsViewModel::class.java)
        chatConversationsViewModel = ViewModelProvider(requireActivity()).get(ChatConversationsViewModel::class.java)
        observeViewModel()
    }

    private fun setupActivity() {
        (activity as MainActivity).hideNavView()
    }

    private fun getArgs() {
        arguments?.let {
            val args = MyItemDeatilsFragmentArgs.fromBundle(it)
            itemId = args.itemId
        }
    }

    private fun showSpinner() {
        val layout = requireView().findViewById<ConstraintLayout>(R.id.spinnerLayout)
        layout.visibility = View.VISIBLE
        // The empty listener lets the visible overlay take clicks, so controls underneath cannot
        // be pressed while a request runs.
        requireView().findViewById<ConstraintLayout>(R.id.spinnerLayout).setOnClickListener {
            //Do nothing, just disable interaction until the request is processed
        }
    }

    private fun hideSpinner() {
        val layout = requireView().findViewById<ConstraintLayout>(R.id.spinnerLayout)
        layout.visibility = View.GONE
    }

    private fun observeViewModel(){
        viewModel.isProcessing.observe(viewLifecycleOwner){
            processing->
            if(processing){
                showSpinner()
            }
            else
                hideSpinner()
        }
        // With items whose ids are [3, 7] and itemId 7, item 7 is shown. If itemId is 5, nothing
        // matches and the else branch runs. This also happens right after a successful delete.
        viewModel.items.observe(viewLifecycleOwner){
            items->
            val matchingItems = items.filter{it.id==itemId}
            if(matchingItems.isNotEmpty())
                showItemOnUI(matchingItems.first())
            else{
                //The item is no longer in the list: inform the user and go back
                chatConversationsViewModel.getConversationsFromBackend()
                showInfoDialog(requireContext(),getString(R.string.item_deleted_successfully))
                findNavController(requireView()).popBackStack()
            }
        }
        viewModel.networkError.observe(viewLifecycleOwner) {
            networkError ->
            if(networkError){
                showInfoDialog(requireContext(),getString(R.string.network_error))
                // Resetting the flag stops the dialog from showing again when the observer
                // receives the value later. The false value it then gets does nothing.
                viewModel.networkError.value =false
            }
        }
        viewModel.generalError.observe(viewLifecycleOwner){
                error->
            if(error){
                showInfoDialog(requireContext(),getString(R.string.general_error))
                viewModel.generalError.value=false
            }
        }
    }


    /**
     * Fills the text views, wires the edit and delete buttons to this item, and builds the image
     * pager. It runs again each time the items list changes and still contains the item.
     */
    private fun showItemOnUI(item: Item){
        //Set the item status info text
        requireView().findViewById<TextView>(R.id.itemStatusDescriptionTextView).text = getString(R.string.item_published_description)
        requireView().findViewById<TextView>(R.id.titleTextView).text = item.title
        requireView().findViewById<TextView>(R.id.descriptionTextView).text =
            if(!item.description.isNullOrEmpty())
                item.description
            else
                getString(R.string.you_did_not_provide_item_description)
        // Gives text such as "<city name> - " followed by the result of getTimeString for the
        // creation date.
        requireView().findViewById<TextView>(R.id.locationAndTimeTextView).text = "${item.city.name} - ${getTimeString(item.createdAt)}"

        //Set edit and delete buttons listeners
        requireView().findViewById<Button>(R.id.editItemButton).setOnClickListener {
            val action = MyItemDeatilsFragmentDirections.actionMyItemDeatilsFragmentToEditItemFragment()
            // The whole item is passed to the edit screen as a JSON string in the navigation
            // argument.
            action.item = Gson().toJson(item)
            findNavController(it).navigate(action)
        }
        requireView().findViewById<Button>(R.id.deleteItemButton).setOnClickListener {
            showConfirmationDialog(requireContext(),getString(R.string.item_delete_confirmation_dialog_text)){
                _, _ ->
                AlertDialog.Builder(requireContext()).setMessage(getString(R.string.delete_also_conversations_about_item))
                    .setPositiveButton(R.string.yes){
                        _,_->
                        //This operation takes a bit, we show a spinner
                        viewModel.isProcessing.postValue(true)
                        // Conversations are deleted first. deleteItem runs only after that job
                        // finishes, because invokeOnCompletion runs whether the job completed,
                        // failed or was cancelled.
                        val job = chatConversationsViewModel.deleteConversationsAboutItem(itemId)
                        job.invokeOnCompletion {
                            viewModel.deleteItem(item.id)
                        }
                    }.setNegativeButton(R.string.no){
                        _,_->
                        val conversations = chatConversationsViewModel.conversations.value!!
                        val affectedConvos = conversations.filter{
                            // Conversations with no item are skipped, so only those about this
                            // item are affected.
                            it.item!=null && it.item.id==itemId
                        }
                        for(conversation in affectedConvos)
                            NotificationHelper(requireContext()).deleteConversationNotification(conversation.id)
                        viewModel.deleteItem(item.id)
                    }.create().show()
            }
        }

        //Build and populate fragment adapter
        requireView().findViewById<ViewPager2>(R.id.pager).offscreenPageLimit = 6
        val adapter = ImageViewFragmentAdapter(requireActivity(),requireView().findViewById(R.id.pager), item.images!!)
        requireView().findViewById<ViewPager2>(R.id.pager).adapter = adapter


        TabLayoutMediator(requireView().findViewById<TabLayout>(R.id.tabLayout),
            requireView().findViewById<ViewPager2>(R.id.pager),
            object :TabLayoutMediator.TabConfigurationStrategy{
                // Left empty, so the tabs carry no text and only act as page-indicator dots linked
                // to the pager.
                override fun onConfigureTab(tab: TabLayout.Tab, position: Int) {
                }
            }).attach()
        //hide the tab layout that is used only to show little round dots signaling that the container contains more images
        //in case the item has only one image
        requireView().findViewById<TabLayout>(R.id.tabLayout).visibility = if(item.images!!.size==1) View.GONE else View.VISIBLE
    }

    /**
     * Formats a date for display using the device's default time zone. A date from today gives the
     * "today" string with "HH:mm", for example 09:05. A date from yesterday gives the "yesterday"
     * string. Any other date gives day, month label and time: a date on 5 March at 14:07 gives "05
     * ", then getFirstThreeMonthLetter(3), then " 14:07".
     */
    fun getTimeString(date: Date):String{
        return when {
            date.isToday() -> {
                requireContext().getString(R.string.today_time_string_format,SimpleDateFormat("HH:mm").format(date))
            }
            date.isYesterday() -> {
                requireContext().getString(R.string.yesterday_time_string_format,SimpleDateFormat("HH:mm").format(date))
            }
            else -> {
                // The month is formatted as "MM" and parsed to an Int (1 to 12, for example "03"
                // gives 3) before being passed to getFirstThreeMonthLetter.
                SimpleDateFormat("dd").format(date) + " " +
                        requireContext().getFirstThreeMonthLetter(SimpleDateFormat("MM").format(date).toInt()) + " " +
                        SimpleDateFormat("HH:mm").format(date)
            }
        }
    }
}

/*
 * Shows one item that is still under review, chosen by an id from the navigation arguments out of
 * the list held by an activity-scoped view model. onActivityCreated hides the nav view, reads the
 * id and gets both view models before observing, because the observers use them. Each emission of
 * the items list redraws the matching item. When no item with that id is left, the fragment
 * refreshes chat conversations, shows a deletion message and pops back. The processing and error
 * flags drive a spinner and one-time dialogs.
 */
package com.pelverel.nativegiftsapp.views.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.Navigation
import com.google.android.material.tabs.TabLayoutMediator
import com.google.gson.Gson
import com.pelverel.nativegiftsapp.R
import com.pelverel.nativegiftsapp.models.app_models.ItemToReview
import com.pelverel.nativegiftsapp.os.getFirstThreeMonthLetter
import com.pelverel.nativegiftsapp.os.isToday
import com.pelverel.nativegiftsapp.os.isYesterday
import com.pelverel.nativegiftsapp.viewmodels.ChatConversationsViewModel
import com.pelverel.nativegiftsapp.viewmodels.MyItemsToReviewViewModel
import com.pelverel.nativegiftsapp.views.showConfirmationDialog
import com.pelverel.nativegiftsapp.views.showInfoDialog
import com.pelverel.nativegiftsapp.views.activities.MainActivity
import com.pelverel.nativegiftsapp.views.adapters.ImageViewFragmentAdapter
import kotlinx.android.synthetic.main.fragment_my_item_details_fragment.view.*
import java.text.SimpleDateFormat
import java.util.Date

class MyItemToReviewDetailsFragment: Fragment() {

    private lateinit var viewModel: MyItemsToReviewViewModel
    private lateinit var chatConversationsViewModel: ChatConversationsViewModel
    /**
     * Stays 0 when no arguments bundle is given, so the items observer then only matches an item
     * whose id is 0.
     */
    private var itemToReviewId: Int = 0

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_my_item_details_fragment, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        setupActivity()
        getArgs()

        // Scoped to the activity, so this fragment gets the same instance as any other fragment
        // that asks the activity's provider for this class.
        viewModel = ViewModelProvider(requireActivity()).get(
            MyItemsToReviewViewModel::class.java)

        chatConversationsViewModel = ViewModelProvider(
            requireActivity()
        ).get(ChatConversationsViewModel::class.java)

        // Has to run after both lateinit view models are assigned, since the observers read them
        // and would throw otherwise.
        observeViewModel()
    }

    private fun setupActivity() {
        (activity as MainActivity).hideNavView()
    }

    private fun getArgs() {
        arguments?.let {
            val safeArgs = MyItemToReviewDetailsFragmentArgs.fromBundle(it)
            itemToReviewId = safeArgs.itemToReviewId
        }
    }

    private fun showSpinner() {
        requireView().spinnerLayout.visibility = View.VISIBLE
        // swallow clicks so the content below can't be touched while loading
        requireView().spinnerLayout.setOnClickListener {}
    }

    private fun hideSpinner() {
        requireView().spinnerLayout.visibility = View.GONE
    }

    private fun observeViewModel() {

        viewModel.isProcessing.observe(viewLifecycleOwner, {
            if (it) {
                showSpinner()
            } else {
                hideSpinner()
            }
        })

        viewModel.items.observe(viewLifecycleOwner, {
            val matchingItems = it.filter { item -> item.id == itemToReviewId }
            // An empty list, or one without this id, takes the else branch. This happens after the
            // item is gone, for example once deleteItemToReview has taken effect.
            if (matchingItems.isNotEmpty()) showItemOnUI(matchingItems.first())
            else {
                // the item has been deleted
                chatConversationsViewModel.getConversationsFromBackend()
                showInfoDialog(requireContext(), getString(R.string.item_deleted_successfully))
                val navController = Navigation.findNavController(requireView())
                navController.popBackStack()
            }
        })

        viewModel.networkError.observe(viewLifecycleOwner, {
            if (it) {
                showInfoDialog(requireContext(), getString(R.string.network_error))
                // Setting the flag back to false stops the dialog from showing again when LiveData
                // re-delivers its last value to a recreated view.
                viewModel.networkError.value = false
            }
        })

        viewModel.generalError.observe(viewLifecycleOwner, {
            if (it) {
                showInfoDialog(requireContext(), getString(R.string.general_error))
                viewModel.generalError.value = false
            }
        })

    }

    /**
     * For a date today at 09:05 this fills the today format with "09:05". For 3 March at 14:30 it
     * gives "03", a space, whatever getFirstThreeMonthLetter returns for month 3, a space and
     * "14:30".
     */
    fun getTimeString(date: Date): String {

        // Uses the default locale and time zone, the same as the isToday and isYesterday checks
        // presumably rely on.
        val timeFormatter = SimpleDateFormat("HH:mm")

        return when {
            date.isToday() -> {
                requireContext().getString(
                    R.string.today_time_string_format,
                    timeFormatter.format(date))
            }
            date.isYesterday() -> {
                requireContext().getString(
                    R.string.yesterday_time_string_format,
                    timeFormatter.format(date))
            }

            else -> {
                SimpleDateFormat("dd").format(date) +
                        " " + getFirstThreeMonthLetter(
                    requireContext(), SimpleDateFormat("MM").format(date)
                    .toInt()) + " " +
                        timeFormatter.format(date)
            }
        }
    }

    private fun showItemOnUI(itemToReview: ItemToReview) {

        // A null itemToUpdate marks a new item under review, and a non-null one marks an edit of
        // an existing item.
        requireView().itemStatusDescriptionTextView.text =
            getString(
                if (itemToReview.itemToUpdate == null) R.string.item_in_review_description
                else R.string.update_in_review_description
            )

        requireView().titleTextView.text = itemToReview.title
        // Both null and empty descriptions show the placeholder text.
        requireView().descriptionTextView.text =
            if (itemToReview.description.isNullOrEmpty())
                getString(R.string.you_did_not_provide_item_description)
            else itemToReview.description
        requireView().locationAndTimeTextView.text =
            itemToReview.city.name + " - " + getTimeString(itemToReview.createdAt)

        // The click listeners are set again on every list emission and replace the old ones, so
        // they always capture the latest item.
        requireView().editItemButton.setOnClickListener {
            val action =
                MyItemToReviewDetailsFragmentDirections
                    .actionMyItemToReviewDetailsFragmentToEditItemToReviewFragment(
                        Gson().toJson(itemToReview)
                    )
            Navigation.findNavController(it).navigate(action)
        }

        requireView().deleteItemButton.setOnClickListener {
            // The delete request is sent only after the user confirms. The spinner and the deleted
            // branch above then react through the observers.
            showConfirmationDialog(
                requireContext(), getString(R.string.item_delete_confirmation_dialog_text)
            ) { _, _ ->
                viewModel.deleteItemToReview(itemToReview.id)
            }
        }

        // Keeps up to six pages on each side of the current image alive, so swiping between them
        // does not rebuild them.
        requireView().pager.offscreenPageLimit = 6

        val adapter = ImageViewFragmentAdapter(
            requireActivity(),
            requireView().pager,
            itemToReview.images!!
        )
        requireView().pager.adapter = adapter
        // The empty configuration callback leaves the tabs unlabelled. The mediator only links the
        // tab count and selection to the pager pages.
        TabLayoutMediator(requireView().tabLayout, requireView().pager) { _, _ ->
        }.attach()

        // The tab indicator is hidden when there is a single image, because there is nothing to
        // swipe between.
        requireView().tabLayout.visibility =
            if (itemToReview.images!!.size == 1) View.GONE
            else View.VISIBLE
    }

}

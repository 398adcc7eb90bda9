/*
 * Shows one listing's detail screen. The item arrives as JSON in the navigation arguments and is
 * parsed when the fragment attaches. It is drawn in onActivityCreated, once the activity-scoped
 * view models are fetched. The like button's icon follows item.isLiked, and clicks go to
 * ItemFragmentLikeClickListener. addLike and deleteLike run the like tasks on the IO dispatcher.
 * The contact button tells owners the item is theirs, opens chat for signed-in users, or asks
 * everyone else to log in.
 */
package com.pelverel.nativegiftsapp.views.fragments

import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import androidx.navigation.Navigation

import com.google.android.material.tabs.TabLayoutMediator
import com.google.firebase.auth.FirebaseAuth
import com.google.gson.Gson
import com.pelverel.nativegiftsapp.R
import com.pelverel.nativegiftsapp.StorageManager
import com.pelverel.nativegiftsapp.models.api.APIService
import com.pelverel.nativegiftsapp.models.app_models.Item
import com.pelverel.nativegiftsapp.os.getFirstThreeMonthLetter
import com.pelverel.nativegiftsapp.os.isToday
import com.pelverel.nativegiftsapp.os.isYesterday
import com.pelverel.nativegiftsapp.viewmodels.ExploreViewModel
import com.pelverel.nativegiftsapp.viewmodels.ItemViewModel
import com.pelverel.nativegiftsapp.viewmodels.SavedItemsViewModel
import com.pelverel.nativegiftsapp.views.showInfoDialog
import com.pelverel.nativegiftsapp.views.viewHandler
import com.pelverel.nativegiftsapp.views.activities.MainActivity
import com.pelverel.nativegiftsapp.views.adapters.ImageViewFragmentAdapter

import java.text.SimpleDateFormat
import java.util.Date

import kotlinx.android.synthetic.main.fragment_item.*
import kotlinx.android.synthetic.main.fragment_item.view.*
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class ItemFragment : Fragment() {
    //View model
    private lateinit var viewModel: ItemViewModel
    /**
     * Comes from the activity's ViewModelProvider, so other fragments of the same activity get
     * this same instance.
     */
    internal lateinit var exploreViewModel: ExploreViewModel
    internal lateinit var savedItemsViewModel: SavedItemsViewModel
    /**
     * Parsed in getArgs during onAttach; reading it when the fragment had no arguments throws
     * UninitializedPropertyAccessException.
     */
    internal lateinit var item: Item

    //Firebase
    val auth = FirebaseAuth.getInstance()

    //API
    val api = APIService()

    //Handler
    val handler = viewHandler(this)

    //View
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_item, container, false)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        getArgs()
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        setupActivity()

        //ViewModel
        viewModel = ViewModelProvider(
            requireActivity()
        ).get(ItemViewModel::class.java)
        exploreViewModel = ViewModelProvider(
            requireActivity()
        ).get(ExploreViewModel::class.java)
        savedItemsViewModel = ViewModelProvider(
       requireActivity()
        ).get(SavedItemsViewModel::class.java)

        // Must follow getArgs and the view model setup, because it reads item and the view that
        // onCreateView inflated.
        showItemOnUI()
    }

    internal fun addLike() {
        // The job runs in the activity-scoped explore view model's scope, so it is cancelled only
        // when that view model is cleared, not when this fragment is destroyed.
        exploreViewModel.viewModelScope.launch(Dispatchers.IO) {
            addLikeTask(this@ItemFragment)
        }
    }

    //Delete likes
    internal fun deleteLike() {
        exploreViewModel.viewModelScope.launch(Dispatchers.IO) {
            deleteLikeTask(this@ItemFragment)
        }
    }

    //Time string
    fun getTimeString(date: Date): String {
        // Example: a date today at 09:05 gives '09:05' inside the today format. A date on 3 March
        // at 14:20 gives day '03', the text getFirstThreeMonthLetter(3) returns, and '14:20',
        // joined with spaces.
        val time = SimpleDateFormat("HH:mm").format(date)
        return when {
            date.isToday() -> {
                requireContext().getString(R.string.today_time_string_format, time)

            }
            date.isYesterday() -> {
                requireContext().getString(R.string.yesterday_time_string_format, time)
            }
            else -> {
                val day = SimpleDateFormat("dd").format(date)
                val month =
                    requireContext().getFirstThreeMonthLetter(SimpleDateFormat("MM").format(date).toInt())
                day + " " + month + " $time"
            }
        }
    }

    private fun showItemOnUI() {
        requireView().apply {
            this.titleTextView.text = item.title
            // A null or empty description hides the divider, header and text together.
            if (item.description?.isNotEmpty() == true) {
                horizontalDivider1.visibility = View.VISIBLE
                descriptionHeaderTextView.visibility = View.VISIBLE
                descriptionTextView.visibility = View.VISIBLE
                descriptionTextView.text = item.description
            } else {
                horizontalDivider1.visibility = View.GONE
                descriptionHeaderTextView.visibility = View.GONE
                descriptionTextView.visibility = View.GONE
            }
            this.locationAndTimeTextView.text = item.city.name + " - " + getTimeString(item.createdAt)
            // The not-null assertions here and below throw NullPointerException if username or
            // isLiked is missing from the parsed item.
            this.ownerUsernameTextView.text = item.owner.username!!.capitalize()
            // Icon and tint both follow isLiged: filled and red when true, outline and grey
            // otherwise, the same looks the like runnables set.
            likeImageButton.setImageResource(if (item.isLiked!!) R.drawable.is_favorite_icon else R.drawable.is_not_favorite_icon)
            likeImageButton.setColorFilter(
                if (item.isLiked!!) ContextCompat.getColor(
                    requireContext(),
                    R.color.is_liked_red
                ) else Color.parseColor("#666666")
            )
            likeImageButton.setOnClickListener(ItemFragmentLikeClickListener(this@ItemFragment))
            // Ownership is decided by the stored user, while the other branch checks Firebase
            // sign-in; with no stored user, the item counts as someone else's.
            if (StorageManager.getUser(requireContext()) != null && item.owner.id == StorageManager.getUser(
                    requireContext()
                )!!.id) {
                contactOwnerButton.setBackgroundResource(R.drawable.rounded_light_orange_full_button)
                contactOwnerButton.setOnClickListener {
                    showInfoDialog(
                        requireContext(),
                        requireContext().getString(R.string.this_object_is_yours_dialog_text)
                    )
                }
            } else {
                contactOwnerButton.setBackgroundResource(R.drawable.rounded_orange_full_button)
                contactOwnerButton.setOnClickListener {
                    if (auth.currentUser != null) {
                        val action = ItemFragmentDirections.actionItemFragmentToChatFragment()
                        // The chat screen receives the item and its owner serialized to JSON in
                        // the navigation action's arguments.
                        action.itemJSON = Gson().toJson(item)
                        action.otherPartecipantJSON = Gson().toJson(item.owner)
                        Navigation.findNavController(it).navigate(action)
                    } else {
                        // When no one is signed in, a dialog offers cancel or login, and the login
                        // listener gets the clicked view.
                        val builder = AlertDialog.Builder(requireContext())
                        builder.setMessage(R.string.login_required_to_chat_with_owner)
                            .setNegativeButton(R.string.cancel, CancelDialogListener)
                            .setPositiveButton(
                                R.string.dialog_login_button,
                                ItemFragmentLoginListener(it)
                            )
                        val dialog = builder.create()
                        dialog.show()
                    }
                }
            }
        }
        setupPagerAndTabs(requireView())
    }

    private fun setupPagerAndTabs(view: View) {
        // Keeps up to six pages on each side of the current one alive instead of recreating them
        // while swiping.
        view.pager.offscreenPageLimit = 6
        val adapter = ImageViewFragmentAdapter(requireActivity(), view.pager, item.images!!)
        view.pager.adapter = adapter
        val tabConfigurationStrategy = ItemTabConfigurationStrategy()
        val mediator = TabLayoutMediator(tabLayout, view.pager, tabConfigurationStrategy)
        mediator.attach()

        // Exactly one image hides the tab strip, while zero or several images keep it visible;
        // images!! throws if the list is null.
        tabLayout.visibility = if (item.images!!.size == 1) View.GONE else View.VISIBLE

    }

    private fun getArgs() {
        arguments?.apply {
            val gson = Gson()
            // Expects itemJSON to hold a Gson-serialized Item; with null arguments this block is
            // skipped and item stays unset.
            val safeArgs = ItemFragmentArgs.fromBundle(this)
            item = gson.fromJson(safeArgs.itemJSON, Item::class.java)
        }
    }

    private fun setupActivity() {
        (activity as MainActivity).hideNavView()
    }
}

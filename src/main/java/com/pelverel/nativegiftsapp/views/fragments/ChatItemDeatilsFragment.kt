/*
 * Shows one item opened from a chat and lets the user like or unlike it. The item id comes from
 * the navigation arguments and is passed to a view model that loads the item. The view model
 * exposes processing, item and error LiveData, and the fragment observes them to switch the
 * spinner, fill the views and show dialogs. A like or unlike first updates the item, the shared
 * explore list and the icon. It then sends the request with a freshly fetched Firebase ID token
 * and updates the shared saved-items view model. If anything fails, the item's flag and the icon
 * go back and an error flag is raised.
 */
package com.pelverel.nativegiftsapp.views.fragments

import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageButton
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import androidx.navigation.Navigation
import androidx.viewpager2.widget.ViewPager2
import com.google.android.gms.tasks.Tasks
import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator
import com.google.firebase.FirebaseNetworkException
import com.google.firebase.auth.FirebaseAuth
import com.pelverel.nativegiftsapp.R
import com.pelverel.nativegiftsapp.models.api.APIService
import com.pelverel.nativegiftsapp.models.app_models.Item
import com.pelverel.nativegiftsapp.os.getFirstThreeMonthLetter
import com.pelverel.nativegiftsapp.os.isToday
import com.pelverel.nativegiftsapp.os.isYesterday
import com.pelverel.nativegiftsapp.viewmodels.ChatItemDeatilsViewModel
import com.pelverel.nativegiftsapp.viewmodels.ChatItemDeatilsViewModelFactory
import com.pelverel.nativegiftsapp.viewmodels.ExploreViewModel
import com.pelverel.nativegiftsapp.viewmodels.SavedItemsViewModel
import com.pelverel.nativegiftsapp.views.adapters.ImageViewFragmentAdapter
import com.pelverel.nativegiftsapp.views.showInfoDialog
import com.pelverel.nativegiftsapp.views.viewHandler
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import java.text.SimpleDateFormat
import java.util.Date
import java.util.concurrent.ExecutionException

class ChatItemDeatilsFragment : Fragment() {

    /**
     * Stays 0 until getArgs reads the navigation argument, and stays 0 if the fragment has no
     * arguments bundle.
     */
    private var itemId: Int = 0
    /**
     * Scoped to this fragment and built by a factory that takes itemId, so it can only be created
     * after getArgs has run.
     */
    private lateinit var viewModel: ChatItemDeatilsViewModel
    private lateinit var exploreViewModel: ExploreViewModel
    private lateinit var savedItemsViewModel: SavedItemsViewModel
    /**
     * addLike and deleteLike use it to post icon changes from their IO coroutines.
     */
    val handler = viewHandler(this)
    val api = APIService()
    /**
     * Its currentUser decides whether a like click is allowed and supplies the ID token sent with
     * every like request.
     */
    val auth = FirebaseAuth.getInstance()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_chat_item_deatils, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // Must run before the view model is built, because the factory below captures itemId.
        getArgs()

        viewModel = ViewModelProvider(
            this,
            ChatItemDeatilsViewModelFactory(itemId)
        ).get(ChatItemDeatilsViewModel::class.java)

        //We need another viewModel to keep track of saved status of the current Item
        //In order to update its like status in the Explore Fragment and in the Saved Items fragment
        exploreViewModel = ViewModelProvider(requireActivity()).get(ExploreViewModel::class.java)
        // Both come from the activity's ViewModelProvider, so changes here are seen by other
        // fragments that get them from the same activity.
        savedItemsViewModel =
            ViewModelProvider(requireActivity()).get(SavedItemsViewModel::class.java)

        observeViewModel()
    }

    /**
     * With no arguments bundle nothing happens and itemId keeps its default.
     */
    private fun getArgs() {
        arguments?.let {
            val args = ChatItemDeatilsFragmentArgs.fromBundle(it)
            itemId = args.itemId
        }
    }

    /**
     * The spinner and the content are never shown together; each of these two methods shows one
     * and hides the other.
     */
    private fun showSpinner() {
        requireView().findViewById<ConstraintLayout>(R.id.spinnerLayout).visibility = View.VISIBLE
        requireView().findViewById<ConstraintLayout>(R.id.contentLayout).visibility = View.GONE
    }

    private fun hideSpinner() {
        requireView().findViewById<ConstraintLayout>(R.id.spinnerLayout).visibility = View.GONE
        requireView().findViewById<ConstraintLayout>(R.id.contentLayout).visibility = View.VISIBLE
    }

    private fun observeViewModel() {

        // Observers are bound to viewLifecycleOwner, so they stop when the view is destroyed and
        // are re-added on the next onActivityCreated.
        viewModel.isProcessing.observe(viewLifecycleOwner, Observer {
            if (it) showSpinner() else hideSpinner()
        })

        viewModel.item.observe(viewLifecycleOwner, Observer {
            showItemOnUI(it)
        })

        viewModel.networkError.observe(viewLifecycleOwner, Observer {
            if (it) {
                showInfoDialog(
                    requireContext(),
                    getString(R.string.network_error)
                )

                // Resetting the flag means a recreated view, which receives the latest LiveData
                // value on observe, does not show the same dialog again, and the next true raises
                // a new one.
                viewModel.networkError.value = false
            }
        })

        viewModel.generalError.observe(viewLifecycleOwner, Observer {
            if (it) {
                showInfoDialog(
                    requireContext(),
                    getString(R.string.general_error)
                )

                viewModel.generalError.value = false
            }
        })
    }

    /**
     * The format depends on the date. A date today at 14:05 gives the today string filled with
     * "14:05", and yesterday works the same way. Any other date gives the day, the month text for
     * the parsed month number (for example 3 from "03"), and the time, such as "07 <month> 09:30".
     * SimpleDateFormat uses the default locale and time zone.
     */
    fun getTimeString(date: Date): String {
        val timeString: String
        timeString = when {

            date.isToday() -> {
                requireContext().getString(
                    R.string.today_time_string_format,
                    SimpleDateFormat("HH:mm").format(date)
                )
            }

            date.isYesterday() -> {
                requireContext().getString(
                    R.string.yesterday_time_string_format,
                    SimpleDateFormat("HH:mm").format(date)
                )
            }

            else -> {
                "${SimpleDateFormat("dd").format(date)} ${requireContext().getFirstThreeMonthLetter(
                    SimpleDateFormat(
                        "MM"
                    ).format(date).toInt()
                )} ${SimpleDateFormat("HH:mm").format(date)}"
            }
        }

        return timeString
    }

    private fun showItemOnUI(item: Item) {
        requireView().findViewById<TextView>(R.id.titleTextView).text = item.title

        // A null or empty description hides the divider, the header and the text together.
        // Otherwise all three are set visible explicitly, because the observer can run again on
        // the same views.
        if (item.description.isNullOrEmpty()) {
            requireView().findViewById<RelativeLayout>(R.id.horizontalDivider1).visibility = View.GONE
            requireView().findViewById<TextView>(R.id.descriptionHeaderTextView).visibility =
                View.GONE
            requireView().findViewById<TextView>(R.id.descriptionTextView).visibility = View.GONE
        } else {
            requireView().findViewById<RelativeLayout>(R.id.horizontalDivider1).visibility = View.VISIBLE
            requireView().findViewById<TextView>(R.id.descriptionHeaderTextView).visibility =
                View.VISIBLE
            requireView().findViewById<TextView>(R.id.descriptionTextView).visibility = View.VISIBLE
            requireView().findViewById<TextView>(R.id.descriptionTextView).text = item.description
        }

        requireView().findViewById<TextView>(R.id.locationAndTimeTextView).text =
            "${item.city.name} - ${getTimeString(item.createdAt)}"

        // The username is asserted non-null, so a null username throws here.
        requireView().findViewById<TextView>(R.id.ownerUsernameTextView).text =
            item.owner.username!!.capitalize()

        // Both null and false for isLiked show the not-favorite icon with the #666666 tint.
        requireView().findViewById<ImageButton>(R.id.likeImageButton)
            .setImageResource(
                if (item.isLiked == true) R.drawable.is_favorite_icon else R.drawable.is_not_favorite_icon
            )
        requireView().findViewById<ImageButton>(R.id.likeImageButton)
            .setColorFilter(
                if (item.isLiked == true) ContextCompat.getColor(
                    requireContext(),
                    R.color.is_liked_red
                ) else
                    Color.parseColor("#666666")
            )

        requireView().findViewById<ImageButton>(R.id.likeImageButton).setOnClickListener {
            // Clicks are ignored while isLiked is null.
            if (item.isLiked == null) return@setOnClickListener

            // A signed-in user toggles the like based on the current flag, and a signed-out user
            // only gets a dialog.
            if (auth.currentUser != null)
                if (item.isLiked!!) deleteLike(item)
                else addLike(item)
            else {
                showInfoDialog(
                    requireContext(),
                    requireContext()
                        .getString(R.string.login_required_to_save_items)
                )
            }
        }

        requireView().findViewById<Button>(R.id.backToChatButton).setOnClickListener {
            // Returns to the previous destination on the navigation back stack.
            Navigation.findNavController(requireView()).popBackStack()
        }

        // Set the adapter for the viewPager2
        requireView().findViewById<ViewPager2>(R.id.pager).offscreenPageLimit = 6
        // images is asserted non-null. The offscreenPageLimit of 6 set above keeps up to six pages
        // loaded on each side of the current one.
        val adapter = ImageViewFragmentAdapter(
            requireActivity(),
            requireView().findViewById<ViewPager2>(R.id.pager),
            item.images!!
        )
        requireView().findViewById<ViewPager2>(R.id.pager).adapter = adapter

        // Setup the tab layout mediator
        TabLayoutMediator(
            requireView().findViewById<TabLayout>(R.id.tabLayout),
            requireView().findViewById<ViewPager2>(R.id.pager)
        ) { tab, position ->
        }.attach()


        // Tabs are hidden only for exactly one image; an empty list still shows them.
        requireView().findViewById<TabLayout>(R.id.tabLayout).visibility =
            if (item.images!!.size == 1) View.GONE else View.VISIBLE
    }

    /**
     * The UI is updated before the network call: the item, the explore list entry and the icon
     * change first, and the catch blocks restore the item's flag and the icon if any later step
     * throws.
     */
    private fun addLike(item: Item) {
        viewModel.viewModelScope.launch(Dispatchers.IO) {
            try {
                item.isLiked = true
                val items = exploreViewModel.items.value!!
                // Entries that are not Item are skipped, and only the first entry with the same id
                // is changed. Posting the same list instance makes its observers run again with
                // the changed flag.
                val filteredItems = items.filter { it is Item && it.id == item.id }
                if (filteredItems.isNotEmpty()) (filteredItems[0] as Item).isLiked = true
                exploreViewModel.items.postValue(items)

                handler.post {
                    requireView().findViewById<ImageButton>(R.id.likeImageButton)
                        .setImageResource(R.drawable.is_favorite_icon)
                    requireView().findViewById<ImageButton>(R.id.likeImageButton).setColorFilter(
                        ContextCompat.getColor(
                            requireContext(),
                            R.color.is_liked_red
                        )
                    )
                }

                // getIdToken(true) forces a token refresh, and Tasks.await blocks this IO thread
                // until it finishes. A failed task comes out as ExecutionException, and a null
                // token throws here.
                val token = Tasks.await(auth.currentUser!!.getIdToken(true)).token!!
                api.postItemLike(token, item.id)

                // Runs only after postItemLike returns without throwing, so a failed request never
                // adds the item to the saved list.
                savedItemsViewModel.addSavedItem(item)

            } catch (e: ExecutionException) {
                item.isLiked = false
                handler.post {
                    requireView().findViewById<ImageButton>(R.id.likeImageButton)
                        .setImageResource(R.drawable.is_not_favorite_icon)
                    requireView().findViewById<ImageButton>(R.id.likeImageButton)
                        .setColorFilter(Color.parseColor("#666666"))
                }

                // A FirebaseNetworkException cause shows the network error dialog, and any other
                // cause shows the general one.
                if (e.cause is FirebaseNetworkException)
                    viewModel.networkError.postValue(true)
                else {
                    viewModel.generalError.postValue(true)
                }

            } catch (e: Exception) {
                // Any other exception, such as one from the API call or a failed non-null
                // assertion, leads to the general error after the revert.
                item.isLiked = false
                handler.post {
                    requireView().findViewById<ImageButton>(R.id.likeImageButton)
                        .setImageResource(R.drawable.is_not_favorite_icon)
                    requireView().findViewById<ImageButton>(R.id.likeImageButton)
                        .setColorFilter(Color.parseColor("#666666"))
                }

                viewModel.generalError.postValue(true)
            }
        }
    }

    /**
     * Mirrors addLike with the states reversed: the flag is cleared first and restored to true on
     * failure.
     */
    private fun deleteLike(item: Item) {
        viewModel.viewModelScope.launch(Dispatchers.IO) {
            try {
                item.isLiked = false
                val items = exploreViewModel.items.value!!
                val filteredItems = items.filter { it is Item && it.id == item.id }
                if (filteredItems.isNotEmpty()) (filteredItems[0] as Item).isLiked = false
                // Posting the same list again refreshes the explore screen's observers with the
                // cleared flag.
                exploreViewModel.items.postValue(items)

                handler.post {

                    requireView().findViewById<ImageButton>(R.id.likeImageButton)
                        .setImageResource(R.drawable.is_not_favorite_icon)
                    requireView().findViewById<ImageButton>(R.id.likeImageButton)
                        .setColorFilter(Color.parseColor("#666666"))
                }

                // The same forced refresh and blocking wait as in addLike, and failures reach the
                // catch blocks below.
                val token = Tasks.await(auth.currentUser!!.getIdToken(true)).token!!
                api.deleteItemLike(token, item.id)

                // Runs only after deleteItemLike returns without throwing.
                savedItemsViewModel.removeSavedItem(item)

            } catch (e: ExecutionException) {
                item.isLiked = true
                handler.post {
                    requireView().findViewById<ImageButton>(R.id.likeImageButton)
                        .setImageResource(R.drawable.is_favorite_icon)
                    requireView().findViewById<ImageButton>(R.id.likeImageButton).setColorFilter(
                        ContextCompat.getColor(
                            requireContext(),
                            R.color.is_liked_red
                        )
                    )
                }

                // The error is routed by the same rule as in addLike: a network cause shows the
                // network dialog, and anything else shows the general one.
                if (e.cause is FirebaseNetworkException)
                    viewModel.networkError.postValue(true)
                else {
                    viewModel.generalError.postValue(true)
                }

            } catch (e: Exception) {
                item.isLiked = true
                handler.post {
                    requireView().findViewById<ImageButton>(R.id.likeImageButton)
                        .setImageResource(R.drawable.is_favorite_icon)
                    requireView().findViewById<ImageButton>(R.id.likeImageButton).setColorFilter(
                        ContextCompat.getColor(
                            requireContext(),
                            R.color.is_liked_red
                        )
                    )
                }

                // Reached for failures not wrapped in ExecutionException, after the liked icon is
                // restored.
                viewModel.generalError.postValue(true)
            }
        }
    }
}

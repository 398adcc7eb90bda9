/*
 * Drives the explore screen, which shows a list of items from an activity-scoped ExploreViewModel
 * and lets the user search, filter and page through results. onActivityCreated wires up the list,
 * its view models and its listeners, then observes the view model's LiveData for the filter, the
 * items, the spinner and error flags. When a filtered search returns nothing, getNextFilter picks
 * a wider filter and offerNextFilter turns it into a button that posts that filter back to the
 * view model. Scrolling near the end of the list asks the view model for more items, and
 * swipe-to-refresh refetches from the backend.
 */
package com.pelverel.nativegiftsapp.views.fragments

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.Navigation
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.appbar.CollapsingToolbarLayout
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.pelverel.nativegiftsapp.R
import com.pelverel.nativegiftsapp.models.app_models.DistanceFilter
import com.pelverel.nativegiftsapp.models.app_models.ExploreFilter
import com.pelverel.nativegiftsapp.viewmodels.ExploreViewModel
import com.pelverel.nativegiftsapp.viewmodels.SavedItemsViewModel
import com.pelverel.nativegiftsapp.views.hideKeyboard
import com.pelverel.nativegiftsapp.views.showInfoDialog
import com.pelverel.nativegiftsapp.views.activities.MainActivity
import com.pelverel.nativegiftsapp.views.adapters.CustomLinearLayoutManager
import com.pelverel.nativegiftsapp.views.adapters.ExploreItemsListAdapter
import kotlinx.android.synthetic.main.fragment_explore.view.*

class ExploreFragment : Fragment() {
    // Created with an empty list in onActivityCreated; items observer later replaces its contents.
    private lateinit var adapter: ExploreItemsListAdapter
    // Both view models come from the activity's ViewModelProvider, so other fragments of the same
    // activity share these instances.
    private lateinit var exploreItemsViewModel: ExploreViewModel
    private lateinit var savedItemsViewModel: SavedItemsViewModel
    // Kept as a field because the scroll listener reads its child count, item count and first
    // visible position.
    private lateinit var layoutManager: CustomLinearLayoutManager

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_explore, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        setupActivity()
        // Keeps up to 10 off-screen item views ready for reuse.
        requireView().itemsRecyclerView.setItemViewCacheSize(10)
        layoutManager = CustomLinearLayoutManager(context)
        requireView().itemsRecyclerView.layoutManager = layoutManager

        exploreItemsViewModel =
            ViewModelProvider(requireActivity()).get(ExploreViewModel::class.java)
        savedItemsViewModel =
            ViewModelProvider(requireActivity()).get(SavedItemsViewModel::class.java)

        // Assigned before setListeners and observeViewModel, which both use it; it also receives
        // the view models.
        adapter = ExploreItemsListAdapter(
            ArrayList(),
            requireActivity() as MainActivity,
            requireContext(),
            exploreItemsViewModel,
            savedItemsViewModel
        )
        requireView().itemsRecyclerView.adapter = adapter
        setListeners()
        observeViewModel()
        // Runs last so any notification redirect happens after the screen is fully wired.
        checkNotification()
    }

    private fun checkNotification() {
        val act = (activity as MainActivity)
        // If either notification parameter is set on the activity, only the unread-count one is
        // cleared before navigating to the chat conversations screen.
        if (act.messageReceivedNotificationIntentParam != null || act.unreadMessagesCountNotificationIntentParam != null) {
            act.unreadMessagesCountNotificationIntentParam = null
            act.goToChatConversationsFragment()
        }
    }

    // Shows the bottom navigation and marks the explore item as selected.
    private fun setupActivity() {
        (activity as MainActivity).showNavView()
        (activity as MainActivity).findViewById<BottomNavigationView>(R.id.nav_view).menu.findItem(
            R.id.exploreFragment
        ).isChecked = true
    }

    // With only SNAP and no SCROLL flag, the collapsing toolbar stays expanded and no longer
    // scrolls away with the list; used when there are no results.
    fun disableCollapsingToolbar() {
        val ctl: CollapsingToolbarLayout = requireView().collapsing_toolbar
        val params: AppBarLayout.LayoutParams = ctl.layoutParams as AppBarLayout.LayoutParams
        if (params.scrollFlags != AppBarLayout.LayoutParams.SCROLL_FLAG_SNAP) {
            params.scrollFlags = AppBarLayout.LayoutParams.SCROLL_FLAG_SNAP
        }
        // Reassigning the layout params makes the layout pick up the new flags.
        requireView().collapsing_toolbar.layoutParams = params
    }

    fun enableCollapsingToolbar() {
        val ctl: CollapsingToolbarLayout = requireView().collapsing_toolbar
        val params: AppBarLayout.LayoutParams = ctl.layoutParams as AppBarLayout.LayoutParams
        // SCROLL with EXIT_UNTIL_COLLAPSED lets the toolbar scroll up to its collapsed height, and
        // SNAP settles it fully open or closed.
        if (params.scrollFlags != (AppBarLayout.LayoutParams.SCROLL_FLAG_SCROLL or AppBarLayout.LayoutParams.SCROLL_FLAG_EXIT_UNTIL_COLLAPSED or AppBarLayout.LayoutParams.SCROLL_FLAG_SNAP)) {
            params.scrollFlags =
                AppBarLayout.LayoutParams.SCROLL_FLAG_SCROLL or AppBarLayout.LayoutParams.SCROLL_FLAG_EXIT_UNTIL_COLLAPSED or AppBarLayout.LayoutParams.SCROLL_FLAG_SNAP
        }
        requireView().collapsing_toolbar.layoutParams = params
    }

    fun observeViewModel() {
        // The spinner flag toggles the central spinner layout; hiding also stops the swipe-refresh
        // indicator.
        exploreItemsViewModel.showOrangeSpinner.observe(viewLifecycleOwner, Observer {
            if (it) {
                showSpinner()
            } else {
                hideSpinner()
            }
        })

        //WHEN FILTER CHANGES
        exploreItemsViewModel.filter.observe(viewLifecycleOwner, Observer { filter ->
            if (filter.city != null) {
                // The distance text is shown only while a city is chosen, since a distance is
                // measured from that city.
                requireView().cityFilterTextView.text = filter.city!!.name
                requireView().distanceFilterTextView.visibility = View.VISIBLE
            } else {
                requireView().cityFilterTextView.text = getText(R.string.search_all_italy)
                requireView().distanceFilterTextView.visibility = View.GONE
            }
            if (filter.distanceFilter != null) {
                // A city with no distance filter reads as "in city"; otherwise the distance in km
                // is shown.
                requireView().distanceFilterTextView.text =
                    getString(R.string.explore_filter_within_km, filter.distanceFilter!!.distance)
            } else {
                requireView().distanceFilterTextView.text = getText(R.string.in_city)
            }

            val newSearch = filter.currentSearch
            // Only resets the search text when it differs, so matching updates don't reset the
            // field's text and cursor.
            if (newSearch != requireView().searchEditText.text.toString()) {
                requireView().searchEditText.setText(filter.currentSearch)
            }
        })
        //WHEN ITEMS CHANGES
        exploreItemsViewModel.items.observe(viewLifecycleOwner, Observer { newItems ->
            if (newItems != null) {
                // An empty result disables the collapsing toolbar, shows the no-items layout and,
                // when a wider filter exists, offers it through the extend-search button.
                if (newItems.size == 0) {
                    //no items found, disable collapsing toolbar
                    disableCollapsingToolbar()
                    requireView().noItemsFoundLayout.visibility = View.VISIBLE
                    val nextFilter = getNextFilter()
                    if (nextFilter != null) {
                        offerNextFilter(nextFilter)
                    } else {
                        requireView().extendSearch.visibility = View.GONE
                    }
                } else {
                    //enable again collapsing toolbar
                    enableCollapsingToolbar()
                    //hide no itemfound
                    requireView().noItemsFoundLayout.visibility = View.GONE
                }
                // The adapter gets its own copy of the list rather than the LiveData's instance.
                adapter.replaceItems(ArrayList(newItems))
            }
        })
        // Each error flag is set back to false after its dialog is shown, so the same error is not
        // shown again when LiveData redelivers its last value.
        exploreItemsViewModel.networkError.observe(viewLifecycleOwner, Observer {
            if (it) {
                showInfoDialog(requireContext(), getString(R.string.network_error))
                exploreItemsViewModel.networkError.value = false
            }
        })
        exploreItemsViewModel.generalError.observe(viewLifecycleOwner, Observer {
            if (it) {
                showInfoDialog(requireContext(), getString(R.string.general_error))
                exploreItemsViewModel.generalError.value = false
            }
        })
    }

    // A next filter without a city means the whole country; with a city, getNextFilter always sets
    // a distance, so the non-null assertion holds for filters it builds.
    private fun offerNextFilter(nextFilter: ExploreFilter) {
        if (nextFilter.city == null) {
            requireView().extendSearch.text = getString(R.string.search_within_all_italy)
        } else {
            requireView().extendSearch.text =
                getString(R.string.search_within_km, nextFilter.distanceFilter!!.distance)
        }
        requireView().extendSearch.visibility = View.VISIBLE
        requireView().extendSearch.setOnClickListener {
            // postValue delivers the new filter on the main thread later, and the filter observer
            // then updates the labels.
            exploreItemsViewModel.filter.postValue(nextFilter)
        }
    }

    // Widens the current filter one step: a city with no distance goes to 25 km, then 50, 100,
    // 200, and after the last entry the city and distance are dropped. Example: city with 50 km
    // matches index 2 and returns the 100 km filter. Returns null when no city is set, as the
    // search is already countrywide.
    private fun getNextFilter(): ExploreFilter? {
        val possibleDistances = arrayOf<DistanceFilter?>(null,
            DistanceFilter(25),
            DistanceFilter(50),
            DistanceFilter(100),
            DistanceFilter(200)
        )
        // Assumes the filter LiveData already holds a value when the items list comes back empty.
        val currFilter: ExploreFilter = exploreItemsViewModel.filter.value!!
        //no city filter, the search can't be extended
        if (currFilter.city == null) {
            return null
        }

        if (currFilter.distanceFilter == possibleDistances.last()) {
            //already last possible distance, extend search to all italy
            return currFilter.copy(city = null, distanceFilter = null)
        }
        if (currFilter.distanceFilter == null) {
            return currFilter.copy(distanceFilter = possibleDistances[1])
        }
        // Matches on the distance value; starting at 1 skips the null entry at index 0.
        for (i in 1 until possibleDistances.size) {
            if (currFilter.distanceFilter!!.distance == possibleDistances[i]!!.distance) {
                //we are at distance possibleDistances[i], return the next one
                return currFilter.copy(distanceFilter = possibleDistances[i + 1])
            }
        }
        return null
    }


    override fun onResume() {
        super.onResume()
        //hide the keyboard shortly after the fragment is resumed
        Handler(Looper.getMainLooper()).postDelayed({
            try {
                hideKeyboard(requireView(), requireContext())
            } catch (e: Exception) {
            }
        }, 500)
    }

    fun setListeners() {
        requireView().searchEditText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable) {
                // The clear icon is visible only while the search field holds text.
                if (s.toString().length == 0) {
                    requireView().clearIconImageView.visibility = View.GONE
                } else {
                    requireView().clearIconImageView.visibility = View.VISIBLE
                }
            }
        })
        // Tapping the search field opens the separate search screen rather than typing in place.
        requireView().searchEditText.setOnClickListener {
            val action = ExploreFragmentDirections.actionExploreFragmentToSearchFragment()
            Navigation.findNavController(it).navigate(action)
        }
        requireView().clearIconImageView.setOnClickListener {
            requireView().searchEditText.setText("")
            // Clearing the text here does not change the search by itself; the filter copy with an
            // empty search is what makes the view model drop it.
            val newFilter = exploreItemsViewModel.filter.value!!.copy(currentSearch = "")
            exploreItemsViewModel.filter.postValue(newFilter)
        }
        requireView().swipeRefreshLayout.setOnRefreshListener {
            exploreItemsViewModel.fetchFromBackend()
        }
        requireView().filterButton.setOnClickListener {
            val action = ExploreFragmentDirections.actionExploreFragmentToFilterFragment()
            Navigation.findNavController(it).navigate(action)
        }
        // The filter button and the filter summary row open the same filter screen.
        requireView().filterLinearLayout.setOnClickListener {
            val action = ExploreFragmentDirections.actionExploreFragmentToFilterFragment()
            Navigation.findNavController(it).navigate(action)
        }
        requireView().itemsRecyclerView.addOnScrollListener(object :
            RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                val visibleItemCount = layoutManager.childCount
                val totalItemCount = layoutManager.itemCount
                val pastVisibleItems = layoutManager.findFirstVisibleItemPosition()
                // Skips paging while a fetch is running or when the view model reports no more
                // items.
                if (!exploreItemsViewModel.isFetchingFromBackend() && exploreItemsViewModel.areMoreItemsAvailable()) {
                    //load more when near the end of the list
                    if (visibleItemCount + pastVisibleItems >= totalItemCount - 3) {
                        exploreItemsViewModel.fetchMoreFromBackend()
                    }
                }
            }
        })
        adapter.registerAdapterDataObserver(object : RecyclerView.AdapterDataObserver() {
            override fun onItemRangeInserted(positionStart: Int, itemCount: Int) {
                super.onItemRangeInserted(positionStart, itemCount)
                // An insert at the top that is smaller than the whole current list scrolls back to
                // the top, e.g. 10 items inserted at 0 while the list holds 30; an insert the size
                // of the full list does not scroll.
                if (positionStart == 0) {
                    val newElementsSize: Int = exploreItemsViewModel.items.value!!.size
                    if (itemCount != newElementsSize) {
                        requireView().itemsRecyclerView.smoothScrollToPosition(0)
                    }
                }
            }

        })
    }

    fun showSpinner() {
        // The centre spinner is shown only when a pull-to-refresh is not already showing its own
        // indicator.
        if (!requireView().swipeRefreshLayout.isRefreshing) {
            requireView().swipeRefreshLayout.isRefreshing = false
            requireView().spinnerLayout.visibility = View.VISIBLE
        }
    }

    // Clears both loading indicators, covering refreshes started by swipe or by the view model.
    fun hideSpinner() {
        requireView().swipeRefreshLayout.isRefreshing = false
        requireView().spinnerLayout.visibility = View.GONE
    }
}

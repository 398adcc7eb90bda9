/*
 * Shows a tab of the user's saved items in a RecyclerView and selects the matching bottom
 * navigation entry. Both view models come from the activity scope, so this fragment and the
 * adapter share them with the other fragments of that activity. The items LiveData fills the
 * adapter and toggles the empty-state layout. A swipe-to-refresh gesture calls fetchFromBackend.
 * The showOrangeSpinner flag shows either the centre overlay or the pull-to-refresh indicator, but
 * not both. Error flags show a dialog once and are then reset to false. Each time the view is torn
 * down, removeItemNotLiked is called on the saved-items view model.
 */
package com.pelverel.nativegiftsapp.views.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.pelverel.nativegiftsapp.R
import com.pelverel.nativegiftsapp.viewmodels.ExploreViewModel
import com.pelverel.nativegiftsapp.viewmodels.SavedItemsViewModel
import com.pelverel.nativegiftsapp.views.showInfoDialog
import com.pelverel.nativegiftsapp.views.activities.MainActivity
import com.pelverel.nativegiftsapp.views.adapters.CustomLinearLayoutManager
import com.pelverel.nativegiftsapp.views.adapters.SavedItemsListAdapter
import kotlinx.android.synthetic.main.fragment_saved_items.view.*

class SavedItemsFragment: Fragment() {
    private lateinit var savedItemsViewModel: SavedItemsViewModel
    private lateinit var exploreItemsViewModel: ExploreViewModel
    private lateinit var adapter: SavedItemsListAdapter

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_saved_items, container, false)
    }
    // Setup happens here rather than in onCreateView because it needs the hosting activity, which
    // is cast to MainActivity, and an existing view.
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        setupActivity()
        // Keeps up to 10 off-screen rows bound, so scrolling back to them does not rebind them.
        view!!.itemsRecyclerView.setItemViewCacheSize(10)
        view!!.itemsRecyclerView.layoutManager = CustomLinearLayoutManager(context)
        savedItemsViewModel = ViewModelProvider(requireActivity()).get(SavedItemsViewModel::class.java)
        exploreItemsViewModel = ViewModelProvider(requireActivity()).get(ExploreViewModel::class.java)
        // Starts with an empty list; rows arrive only through the items observer.
        adapter = SavedItemsListAdapter(ArrayList(),requireContext(), savedItemsViewModel, exploreItemsViewModel)
        view!!.itemsRecyclerView.adapter = adapter
        setListeners()
        observeViewModel()
    }

    private fun setupActivity() {
        (activity as MainActivity).showNavView()
        (activity as MainActivity).findViewById<BottomNavigationView>(R.id.nav_view).menu.findItem(R.id.savedItemsFragment).isChecked = true
    }

    fun observeViewModel(){
        savedItemsViewModel.showOrangeSpinner.observe(viewLifecycleOwner, Observer {
            if(it)
                showSpinner()
            else
                hideSpinner()
        })
        savedItemsViewModel.items.observe(viewLifecycleOwner, Observer {
            // A null value is ignored. An empty list still goes to replaceItems, so old rows are
            // cleared while the empty-state layout is shown.
            if(it!=null) {
                if(it.size == 0)
                    view!!.noSavedItemsLayout.visibility = View.VISIBLE
                else
                    view!!.noSavedItemsLayout.visibility = View.GONE
                adapter.replaceItems(it)
            }
        })
        savedItemsViewModel.networkError.observe(viewLifecycleOwner, Observer {
            if(it) {
                showInfoDialog(requireContext(),getString(R.string.network_error))
                savedItemsViewModel.networkError.value = false
            }
        })
        savedItemsViewModel.generalError.observe(viewLifecycleOwner, Observer {
            if(it){
                showInfoDialog(requireContext(),getString(R.string.general_error))
                savedItemsViewModel.generalError.value = false
            }
        })

    }

    fun setListeners() {
        view!!.swipeRefreshLayout.setOnRefreshListener { savedItemsViewModel.fetchFromBackend() }
    }

    fun showSpinner() {
        // While a swipe refresh is already showing its own indicator, the full-screen overlay is
        // not added on top of it.
        if(!view!!.swipeRefreshLayout.isRefreshing){
            view!!.swipeRefreshLayout.isRefreshing = false
            view!!.spinnerLayout.visibility = View.VISIBLE
        }
    }

    fun hideSpinner() {
        // Both indicators are cleared, because either one may be showing depending on how the load
        // started.
        view!!.swipeRefreshLayout.isRefreshing = false
        view!!.spinnerLayout.visibility = View.GONE
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Runs on every view teardown, including a switch to another tab, because the view model
        // outlives this view.
        savedItemsViewModel.removeItemNotLiked()
    }
}

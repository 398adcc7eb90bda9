/*
 * Shows the user's published items in a list backed by an activity-scoped view model, and lets a
 * pull-to-refresh gesture reload them. onActivityCreated builds the list and its adapter, then
 * subscribes to the view model's LiveData. A processing flag drives either a blocking overlay or
 * the swipe indicator. Each new item list replaces the adapter contents and toggles an empty-state
 * layout, and error flags open a dialog once. A refresh also reloads the to-review model, so both
 * tabs of the pager update together.
 */
package com.pelverel.nativegiftsapp.views.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider

import com.pelverel.nativegiftsapp.R
import com.pelverel.nativegiftsapp.viewmodels.MyItemsToReviewViewModel
import com.pelverel.nativegiftsapp.viewmodels.MyItemsViewModel
import com.pelverel.nativegiftsapp.views.showInfoDialog
import com.pelverel.nativegiftsapp.views.activities.MainActivity
import com.pelverel.nativegiftsapp.views.adapters.CustomLinearLayoutManager
import com.pelverel.nativegiftsapp.views.adapters.MyItemsListAdapter
import kotlinx.android.synthetic.main.page_my_items.*

class MyItemsPageFragment: Fragment() {

    private lateinit var myItemsViewModel: MyItemsViewModel

    private lateinit var myItemsToReviewViewModel: MyItemsToReviewViewModel

    private lateinit var adapter: MyItemsListAdapter

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.page_my_items, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        setupActivity()

        noItemsTextView.text = getString(R.string.no_my_items_fragment_description)

        // These are scoped to the activity, so any sibling fragment that asks the activity for
        // these types gets the same instances and shares their data.
        myItemsViewModel = ViewModelProvider(requireActivity()).get(MyItemsViewModel::class.java)
        myItemsToReviewViewModel = ViewModelProvider(requireActivity()).get(MyItemsToReviewViewModel::class.java)

        itemsRecyclerView.setItemViewCacheSize(10)
        itemsRecyclerView.layoutManager = CustomLinearLayoutManager(context)

        // The adapter starts empty, and the items observer fills it.
        adapter = MyItemsListAdapter(arrayListOf(), requireContext())
        itemsRecyclerView.adapter = adapter

        observeViewModel()
        setListeners()

    }

    private fun setupActivity() {
        (activity as MainActivity).showNavView()
    }

    fun observeViewModel() {
        myItemsViewModel.isProcessing.observe(viewLifecycleOwner, Observer {
            if(it) {
                // Start spinner and progress bar
                showSpinner()
            } else {
                // Stop spinner and progress bar
                hideSpinner()
            }
        })

        // A null list is ignored and the current contents stay on screen. An empty list shows the
        // no-items layout and also clears the adapter.
        myItemsViewModel.items.observe(viewLifecycleOwner, Observer {
            if(it != null) {
                if(it.isEmpty()) noItemsLayout.visibility = View.VISIBLE else noItemsLayout.visibility = View.GONE
                adapter.replaceItems(it)
            }
        })

        myItemsViewModel.networkError.observe(viewLifecycleOwner, Observer {
            if(it) {
                showInfoDialog(requireContext(), getString(R.string.network_error))
                // Resetting the flag stops the dialog from reopening when LiveData redelivers its
                // last value, for example to a new observer after the view is recreated.
                myItemsViewModel.networkError.value = false
            }
        })
        myItemsViewModel.generalError.observe(viewLifecycleOwner, Observer {
            if(it) {
                showInfoDialog(requireContext(), getString(R.string.general_error))
                myItemsViewModel.generalError.value = false
            }
        })
    }


    fun setListeners() {
        // A single gesture reloads both view models, so the in-review tab refreshes along with
        // this one.
        swipeRefreshLayout.setOnRefreshListener {
            myItemsViewModel.fetchFromBackend()
            myItemsToReviewViewModel.fetchFromBackend()
        }
    }

    fun showSpinner() {
        // When the user started the load with a pull gesture, the swipe indicator already shows
        // progress, so the full-screen overlay is skipped.
        if(!swipeRefreshLayout.isRefreshing) {
            swipeRefreshLayout.isRefreshing = false
            spinnerLayout.visibility = View.VISIBLE
            // Consumes clicks so they don't reach the views beneath the spinner
            spinnerLayout.setOnClickListener {

            }
        }
    }
    // Both indicators are cleared because either one may be showing, depending on how the load
    // started.
    fun hideSpinner() {
        swipeRefreshLayout.isRefreshing = false
        spinnerLayout.visibility = View.GONE
    }

}

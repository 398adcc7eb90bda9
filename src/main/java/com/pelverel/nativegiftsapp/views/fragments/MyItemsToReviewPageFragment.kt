/*
 * Shows the list of the user's items to review, driven by view models scoped to the hosting
 * activity. Once the activity exists, it sets up the recycler view with an empty adapter. It then
 * subscribes to the review view model. The processing flag toggles a spinner, the items list fills
 * the adapter and toggles an empty-state layout, and each error flag shows a dialog and then
 * resets itself. Pulling to refresh asks both view models to fetch again.
 */
package com.pelverel.nativegiftsapp.views.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.pelverel.nativegiftsapp.R
import com.pelverel.nativegiftsapp.viewmodels.MyItemsToReviewViewModel
import com.pelverel.nativegiftsapp.viewmodels.MyItemsViewModel
import com.pelverel.nativegiftsapp.views.activities.MainActivity
import com.pelverel.nativegiftsapp.views.adapters.CustomLinearLayoutManager
import com.pelverel.nativegiftsapp.views.adapters.MyItemsToReviewListAdapter
import com.pelverel.nativegiftsapp.views.showInfoDialog

class MyItemsToReviewPageFragment : Fragment() {

    /**
     * Fetched from the activity's ViewModelProvider, so it outlives this fragment's view and keeps
     * its data when the fragment is recreated.
     */
    private lateinit var myItemsToReviewViewModel: MyItemsToReviewViewModel
    /**
     * Used here only so a pull-to-refresh also refetches the general items list.
     */
    private lateinit var myItemsViewModel: MyItemsViewModel
    /**
     * Starts empty; its contents are replaced on each emission of the items LiveData.
     */
    private lateinit var adapter: MyItemsToReviewListAdapter

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.page_my_items_to_review, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        //Edit layout
        setupActivity()

        val descriptionTextView = requireView().findViewById<TextView>(R.id.noItemsTextView)
        // This text belongs to noItemsLayout, which the items observer shows only when the list is
        // empty.
        descriptionTextView.text = getString(R.string.no_my_items_to_review_fragment_description)

        //get activity view model
        myItemsToReviewViewModel = ViewModelProvider(requireActivity()).get(MyItemsToReviewViewModel::class.java)
        myItemsViewModel = ViewModelProvider(requireActivity()).get(MyItemsViewModel::class.java)

        // Keeps up to 10 offscreen item views ready before they go back to the shared recycle
        // pool.
        requireView().findViewById<RecyclerView>(R.id.itemsRecyclerView).setItemViewCacheSize(10)

        requireView().findViewById<RecyclerView>(R.id.itemsRecyclerView).layoutManager = CustomLinearLayoutManager(context)

        // Must be assigned before observeViewModel runs, because the items observer calls
        // adapter.replaceItems and an unset lateinit would throw.
        adapter = MyItemsToReviewListAdapter(arrayListOf(), requireContext())

        requireView().findViewById<RecyclerView>(R.id.itemsRecyclerView).adapter = adapter

        //setup
        observeViewModel()
        setListeners()
    }

    /**
     * The cast throws a ClassCastException if this fragment is hosted by any activity other than
     * MainActivity.
     */
    private fun setupActivity() {
        (activity as MainActivity).showNavView()
    }

    fun observeViewModel(){
        //Processing function to display the spinnner
        myItemsToReviewViewModel.isProcessing.observe(viewLifecycleOwner, Observer {isProcessing ->
            if(isProcessing){
                showSpinner()
            }else{
                hideSpinner()
            }
        })
        //Items list observer
        myItemsToReviewViewModel.items.observe(viewLifecycleOwner, Observer {items ->
            items?.let {
                //show the empty state only when there are no items
                if(it.isEmpty()){
                    requireView().findViewById<ConstraintLayout>(R.id.noItemsLayout).visibility = View.VISIBLE
                }else{
                    requireView().findViewById<ConstraintLayout>(R.id.noItemsLayout).visibility = View.GONE
                }
                //replace data in adapter to refresh the recycler view
                adapter.replaceItems(it)
            }
        })
        //Network error alert message init
        myItemsToReviewViewModel.networkError.observe(viewLifecycleOwner, Observer {
            if(it){
                showInfoDialog(requireContext(), getString(R.string.network_error))
                // LiveData gives its last value to new observers, so resetting to false stops the
                // same dialog from reappearing when the view is recreated.
                myItemsToReviewViewModel.networkError.value = false
            }
        })
        //general error alert message init
        myItemsToReviewViewModel.generalError.observe(viewLifecycleOwner, Observer {
            if(it){
                showInfoDialog(requireContext(), getString(R.string.general_error))
                // Reset for the same reason as networkError, so each general error shows its
                // dialog only once.
                myItemsToReviewViewModel.generalError.value = false
            }
        })
    }

    fun setListeners(){
        requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).setOnRefreshListener(object :
            SwipeRefreshLayout.OnRefreshListener {
            override fun onRefresh() {
                // One swipe refreshes both lists, so this page and the general items view stay in
                // step.
                myItemsToReviewViewModel.fetchFromBackend()
                myItemsViewModel.fetchFromBackend()
            }
        })
    }

    ////////////////////////CORE FUNCTIONS/////////////////////////////////

    //Show a spinner overlay that blocks user input
    fun showSpinner(){
        // If the user started the load by swiping, the swipe indicator already shows progress, so
        // the blocking overlay is skipped; other loads get the overlay.
        if(!requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).isRefreshing) {
            requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).isRefreshing =
                false
            requireView().findViewById<ConstraintLayout>(R.id.spinnerLayout).visibility =
                View.VISIBLE
            requireView().findViewById<ConstraintLayout>(R.id.spinnerLayout)
                .setOnClickListener(object : View.OnClickListener {
                    // The empty handler consumes taps on the overlay so they never reach the list
                    // beneath it.
                    override fun onClick(v: View?) {
                        //Do nothing to block the user
                    }
                })
        }
    }

    //hide the spinner and stop the refresh indicator
    fun hideSpinner(){
        // Clears both indicators, whichever one showSpinner chose, so neither is left spinning
        // after processing ends.
        requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).isRefreshing = false
        requireView().findViewById<ConstraintLayout>(R.id.spinnerLayout).visibility = View.GONE
    }

}

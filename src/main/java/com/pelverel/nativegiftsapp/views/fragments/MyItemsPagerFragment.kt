/*
 * Hosts two tabs in a view pager, with published items at index 0 and items in review at index 1.
 * It can open on a chosen tab taken from a navigation argument. The argument is read in onAttach,
 * applied once in onViewCreated after the adapter is attached, and then cleared. The toolbar's
 * navigation button pops the navigation back stack.
 */
package com.pelverel.nativegiftsapp.views.fragments

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import androidx.navigation.Navigation

import com.pelverel.nativegiftsapp.R
import com.pelverel.nativegiftsapp.views.activities.MainActivity
import kotlinx.android.synthetic.main.fragment_my_items.*

class MyItemsPagerFragment : Fragment() {

    private lateinit var adapter: PagerAdapter
    private var destination: String? = null

    override fun onAttach(context: Context) {
        // Arguments are already set when the fragment attaches, so the destination is known before
        // the view is built.
        getArgs()
        super.onAttach(context)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_my_items, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        setupActivity()
        setListeners()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // childFragmentManager makes the page fragments children of this fragment rather than of
        // the activity.
        adapter = PagerAdapter(childFragmentManager, requireContext())
        pager.adapter = adapter
        // Any other value, including null, leaves the pager on its default or restored page.
        // Passing false switches tabs without the scroll animation.
        when (destination) {
            "MY_ITEMS" -> { pager.setCurrentItem(0, false) }
            "MY_ITEMS_TO_REVIEW" -> { pager.setCurrentItem(1, false) }
        }
        // Clearing the destination means a later view recreation, such as coming back from the
        // back stack, matches no branch and does not force the tab again.
        destination = null
    }

    private fun getArgs() {
        arguments?.let {
            val args = MyItemsPagerFragmentArgs.fromBundle(it)
            destination = args.destination
        }
    }

    private fun setupActivity() {
        (activity as MainActivity).showNavView()
    }

    private fun setListeners() {
        toolbar.setNavigationOnClickListener {
            Navigation.findNavController(requireView()).popBackStack()
        }
    }

    class PagerAdapter(fm: FragmentManager, val context: Context): FragmentStatePagerAdapter(fm) {

        override fun getItem(i: Int): Fragment {
            // Every index other than 0 maps to the review page, and getCount limits the indexes to
            // 0 and 1.
            return if (i == 0) MyItemsPageFragment() else MyItemsToReviewPageFragment()
        }

        override fun getCount(): Int {
            return 2
        }

        override fun getPageTitle(position: Int): CharSequence? {
            // Titles follow the same index mapping as getItem.
            return if(position == 0) context.getString(R.string.published_tab_name) else context.getString(R.string.in_review_tab_name)
        }
    }

}

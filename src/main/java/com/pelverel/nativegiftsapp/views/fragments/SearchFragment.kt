/*
 * Lets the user type a search term that is shared through the activity-scoped ExploreViewModel
 * filter. onViewCreated gets the view models, wires the field and icons, starts the observer and
 * opens the keyboard, and onActivityCreated then hides the host's navigation view. The observer
 * copies filter.currentSearch into the field. The search action writes the field back into a copy
 * of the filter and pops back to the previous screen. The clear icon is visible only while the
 * field holds text.
 */
package com.pelverel.nativegiftsapp.views.fragments

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.AppCompatEditText
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.Navigation
import com.pelverel.nativegiftsapp.R
import com.pelverel.nativegiftsapp.models.app_models.ExploreFilter
import com.pelverel.nativegiftsapp.viewmodels.ExploreViewModel
import com.pelverel.nativegiftsapp.viewmodels.SearchViewModel
import com.pelverel.nativegiftsapp.views.activities.MainActivity
import com.pelverel.nativegiftsapp.views.hideKeyboard
import com.pelverel.nativegiftsapp.views.showKeyboard

class SearchFragment : Fragment() {

    private lateinit var viewModel: SearchViewModel
    /**
     * Taken from the activity's store rather than this fragment's, so the filter changed here is
     * the same instance the screen below reads after the pop.
     */
    private lateinit var exploreViewModel: ExploreViewModel

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_search, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // The cast needs the host activity to be a MainActivity; any other host throws
        // ClassCastException.
        setupActivity()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        viewModel = ViewModelProvider(this).get(SearchViewModel::class.java)
        exploreViewModel = ViewModelProvider(requireActivity()).get(ExploreViewModel::class.java)
        setListeners()
        observeViewModel()

        //Force keyboard to show
        requireView().findViewById<AppCompatEditText>(R.id.searchEditText).showKeyboard(requireContext())
    }

    private fun setupActivity() {
        (activity as MainActivity).hideNavView()
    }

    fun observeViewModel() {
        exploreViewModel.filter.observe(viewLifecycleOwner, object : Observer <ExploreFilter> {
            override fun onChanged(filter: ExploreFilter) {
                // Text is replaced only when it differs, because setText resets the cursor and
                // fires the text watcher again.
                if (filter.currentSearch != requireView().findViewById<AppCompatEditText>(R.id.searchEditText).text.toString()) {
                    requireView().findViewById<AppCompatEditText>(R.id.searchEditText).setText(filter.currentSearch)
                    // Puts the cursor after the last character; for example, a filter search of
                    // "lamp" leaves the cursor at position 4.
                    requireView().findViewById<AppCompatEditText>(R.id.searchEditText).setSelection(requireView().findViewById<AppCompatEditText>(R.id.searchEditText).text!!.length)
                }
            }
        })
    }

    private fun setListeners() {
        requireView().findViewById<AppCompatEditText>(R.id.searchEditText).addTextChangedListener(object: TextWatcher {
            override fun afterTextChanged(s: Editable) {
                // Keeps the clear icon in step with the field: empty text hides it and any other
                // text shows it. This also covers text set by the observer or by the clear icon.
                if (s.toString().isEmpty()) {
                    requireView().findViewById<ImageView>(R.id.clearIconImageView).visibility = View.GONE
                } else {
                    requireView().findViewById<ImageView>(R.id.clearIconImageView).visibility = View.VISIBLE
                }
            }
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
            }
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
            }
        })
        requireView().findViewById<AppCompatEditText>(R.id.searchEditText).setOnEditorActionListener(object : TextView.OnEditorActionListener {
            override fun onEditorAction(v: TextView, actionId: Int, event: KeyEvent?): Boolean {
                when (actionId) {
                    EditorInfo.IME_ACTION_SEARCH -> {
                        requireView().findViewById<AppCompatEditText>(R.id.searchEditText).clearFocus()
                        requireView().findViewById<AppCompatEditText>(R.id.searchEditText).hideKeyboard(requireContext())

                        // Relies on the filter already holding a value. Only currentSearch
                        // changes, and every other filter field carries over. postValue delivers
                        // on the main thread later, so observers see the new search after this
                        // callback returns.
                        val filter = exploreViewModel.filter.value!!.copy(currentSearch = v.text.toString())
                        exploreViewModel.filter.postValue(filter)
                        Navigation.findNavController(v).popBackStack()
                        // Returning true consumes the search action; any other action returns
                        // false so the field's default handling runs.
                        return true
                    }
                }
                return false
            }
        })
        requireView().findViewById<ImageView>(R.id.backIconImageView).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // Hides the keyboard and leaves without touching the filter, so the previous
                // search stays in effect.
                requireView().hideKeyboard(requireContext())
                Navigation.findNavController(v).popBackStack()
            }
        })
        requireView().findViewById<ImageView>(R.id.clearIconImageView).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // Clearing only empties the field, and the filter keeps its old search until the
                // search action is sent. The empty text makes afterTextChanged hide this icon.
                requireView().findViewById<AppCompatEditText>(R.id.searchEditText).setText("")
            }
        })

    }

}

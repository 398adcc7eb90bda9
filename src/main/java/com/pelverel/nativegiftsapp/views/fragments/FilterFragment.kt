/*
 * Lets the user pick a city and a distance radius for the explore screen, then writes the result
 * back to the activity-scoped ExploreViewModel. On view creation it copies the current filter's
 * city into a fragment-scoped FilterViewModel and posts its distance, which an observer turns into
 * a spinner position. Because postValue delivers later on the main thread, the spinner adapter set
 * further down is in place before that selection is applied. The city field is an autocomplete
 * backed by CityAdapter, and only a city picked from its suggestions is kept in viewModel.city.
 * Both buttons save the filter through StorageManager, post it to ExploreViewModel and pop the
 * back stack.
 */
package com.pelverel.nativegiftsapp.views.fragments

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button

import androidx.appcompat.widget.AppCompatAutoCompleteTextView
import androidx.appcompat.widget.AppCompatSpinner
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.Navigation

import com.pelverel.nativegiftsapp.R
import com.pelverel.nativegiftsapp.StorageManager
import com.pelverel.nativegiftsapp.models.app_models.DistanceFilter
import com.pelverel.nativegiftsapp.viewmodels.ExploreViewModel
import com.pelverel.nativegiftsapp.viewmodels.FilterViewModel
import com.pelverel.nativegiftsapp.views.activities.MainActivity
import com.pelverel.nativegiftsapp.views.adapters.CityAdapter
import com.pelverel.nativegiftsapp.views.showInfoDialog
import com.pelverel.nativegiftsapp.views.showKeyboard

class FilterFragment : Fragment() {

    /**
     * Scoped to this fragment, so it holds the city chosen here only while the screen is open.
     */
    private lateinit var viewModel: FilterViewModel
    /**
     * Scoped to the activity, so the filter posted here is the same LiveData the explore screen
     * reads.
     */
    private lateinit var exploreViewModel: ExploreViewModel

    /**
     * Assigned in setupAutocomplete; the item click listener resolves the clicked position against
     * it.
     */
    lateinit var adapter: CityAdapter

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View = inflater.inflate(R.layout.fragment_filter, container, false)

    /**
     * The cast assumes the host activity is MainActivity and throws otherwise.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        setupActivity()
    }

    private fun setupAutocomplete() {
        adapter = CityAdapter(requireContext(), R.layout.layout_city_autocomplete)
        requireView().findViewById<AppCompatAutoCompleteTextView>(R.id.autoCompleteCityEditText).apply {
            // Suggestions start after two typed characters, the same length the touch listener
            // checks before reopening the dropdown.
            threshold = 2
        }
        requireView().findViewById<AppCompatAutoCompleteTextView>(R.id.autoCompleteCityEditText).setAdapter(adapter)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        viewModel = ViewModelProvider(this).get(FilterViewModel::class.java)
        exploreViewModel = ViewModelProvider(requireActivity()).get(ExploreViewModel::class.java)

        // Requires ExploreViewModel's filter to already hold a value; the non-null assertion
        // throws if it does not.
        viewModel.city = exploreViewModel.filter.value!!.city
        // Runs before setListeners registers the TextWatcher, so inserting the saved city does not
        // trigger the clearing logic in beforeTextChanged.
        preInsertCity()
        viewModel.distanceFilter.postValue(exploreViewModel.filter.value!!.distanceFilter)

        observeViewModel()

        setupDistanceFilterSpinner()

        setListeners()

        setupAutocomplete()

        // Show the keyboard and move the cursor to the end after a short delay
        Handler(Looper.getMainLooper()).postDelayed({
            try {
                showKeyboard(requireView().findViewById<AppCompatAutoCompleteTextView>(R.id.autoCompleteCityEditText), requireContext())
                requireView().findViewById<AppCompatAutoCompleteTextView>(R.id.autoCompleteCityEditText).setSelection(requireView().findViewById<AppCompatAutoCompleteTextView>(R.id.autoCompleteCityEditText).text.length)
            } catch (e: Exception) {
                // The view may already be gone when the delay elapses
            }
        }, 250)

    }

    private fun preInsertCity() {
           // With no saved city the field stays empty; the shown text is the city's toString, the
           // same string beforeTextChanged compares against.
           viewModel.city?.let {
               requireView().findViewById<AppCompatAutoCompleteTextView>(R.id.autoCompleteCityEditText).setText(it.toString())
           }
    }

    private fun setupActivity() {
        (activity as MainActivity).hideNavView()
    }

    private fun setupDistanceFilterSpinner() {
        val spinnerAdapter = ArrayAdapter.createFromResource(
            requireContext(),
            R.array.distance_filter,
            R.layout.layout_spinner_item
        ).apply {
            setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        }

        requireView().findViewById<AppCompatSpinner>(R.id.distanceSpinner).adapter = spinnerAdapter
    }

    private fun setListeners() {
        requireView().findViewById<AppCompatAutoCompleteTextView>(R.id.autoCompleteCityEditText)
            .addTextChangedListener(object : TextWatcher {
                // s is the text before the change. With "Berlin" selected, deleting one character
                // arrives here as "Berlin", which matches, so the city and the field are cleared.
                // The nested setText("") re-enters this method, but by then city is null, so it
                // does not loop.
                override fun beforeTextChanged(s: CharSequence, start: Int,
                                               count: Int, after: Int) {
                    // Editing a selected city clears the selection and the field
                    if (viewModel.city != null && viewModel.city.toString() == s.toString()) {
                        viewModel.city = null
                        requireView().findViewById<AppCompatAutoCompleteTextView>(R.id.autoCompleteCityEditText).setText("")
                    }
                }

                override fun onTextChanged(s: CharSequence, start: Int,
                                           before: Int, count: Int) {

                }

                override fun afterTextChanged(s: Editable) {

                }
            })

        requireView().findViewById<AppCompatAutoCompleteTextView>(R.id.autoCompleteCityEditText)
            .setOnTouchListener(object : View.OnTouchListener {
                // Reopens the suggestion list on touch only while at least two characters are
                // typed and no city is chosen. Returning false lets the field still handle the
                // touch itself, for focus and cursor placement.
                override fun onTouch(v: View?, event: MotionEvent?): Boolean {
                       if(requireView().findViewById<AppCompatAutoCompleteTextView>(R.id.autoCompleteCityEditText).text.toString().length >= 2 &&
                           viewModel.city == null) {
                           requireView().findViewById<AppCompatAutoCompleteTextView>(R.id.autoCompleteCityEditText).showDropDown()
                       }
                    return false
                }
            })

        requireView().findViewById<AppCompatAutoCompleteTextView>(R.id.autoCompleteCityEditText)
            .onItemClickListener = object : AdapterView.OnItemClickListener {
            override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int,
                                     id: Long) {
                // This is the only place a city is set, so text typed without picking a suggestion
                // never counts as a chosen city.
                viewModel.city = adapter.getItem(position)
            }
        }

        requireView().findViewById<Button>(R.id.removeFilterButton).setOnClickListener {
            // copy keeps every other filter field and drops only the city and the distance.
            val filter = exploreViewModel.filter.value!!.copy(city = null, distanceFilter = null)
            // The filter is saved before it is posted, so the stored copy matches what the explore
            // screen receives.
            StorageManager.saveExploreFilter(requireContext(), filter)
            exploreViewModel.filter.postValue(filter)
            Navigation.findNavController(it).popBackStack()
        }

        requireView().findViewById<Button>(R.id.applyFilterButton).setOnClickListener {
            // There are three outcomes. A blank field with no chosen city asks for a city. Typed
            // text with no chosen city asks the user to pick from the suggestions. Otherwise the
            // filter is built and applied.
            if(viewModel.city == null &&
                requireView().findViewById<AppCompatAutoCompleteTextView>(R.id.autoCompleteCityEditText).text.toString().isBlank()) {
                showInfoDialog(requireContext(), getString(R.string.filter_missing_city))
            } else if(viewModel.city == null &&
                requireView().findViewById<AppCompatAutoCompleteTextView>(R.id.autoCompleteCityEditText).text.toString().isNotBlank()) {
                showInfoDialog(requireContext(), getString(R.string.choose_city_from_suggestions))
            } else {
                val filter =
                    exploreViewModel.filter.value!!.copy(
                        city = viewModel.city,
                        distanceFilter = when {
                            viewModel.city == null -> null
                            // Position 0 means no distance limit. Positions 1, 2 and 3 give 25, 50
                            // and 100, and any later position gives 200; for example, position 2
                            // yields DistanceFilter(50).
                            requireView().findViewById<AppCompatSpinner>(R.id.distanceSpinner).selectedItemPosition != 0 -> {
                                val position = requireView().findViewById<AppCompatSpinner>(R.id.distanceSpinner).selectedItemPosition
                                when (position) {
                                    1 -> {
                                        DistanceFilter(25)
                                    }
                                    2 -> {
                                        DistanceFilter(50)
                                    }
                                    3 -> {
                                        DistanceFilter(100)
                                    }
                                    else -> {
                                        DistanceFilter(200)
                                    }
                                }
                            }
                            else -> null
                        }
                    )

                // The filter is persisted first so it survives beyond this ViewModel, then posted
                // so the explore screen picks it up after the back stack is popped.
                StorageManager.saveExploreFilter(requireContext(), filter)

                exploreViewModel.filter.postValue(filter)
                Navigation.findNavController(it).popBackStack()
            }
        }
    }

    /**
     * Inverse of the mapping in the apply handler: 25, 50, 100 and 200 select positions 1 to 4,
     * and null selects position 0. Any other distance matches no branch, so the spinner keeps its
     * current position.
     */
    private fun observeViewModel() {
        viewModel.distanceFilter.observe(viewLifecycleOwner, { t ->
            if (t != null) {
                when {
                    t.distance == 25 -> {
                        requireView().findViewById<AppCompatSpinner>(R.id.distanceSpinner).setSelection(1)
                    }
                    t.distance == 50 -> {
                        requireView().findViewById<AppCompatSpinner>(R.id.distanceSpinner).setSelection(2)
                    }
                    t.distance == 100 -> {
                        requireView().findViewById<AppCompatSpinner>(R.id.distanceSpinner).setSelection(3)
                    }
                    t.distance == 200 -> {
                        requireView().findViewById<AppCompatSpinner>(R.id.distanceSpinner).setSelection(4)
                    }
                }
            } else {
                requireView().findViewById<AppCompatSpinner>(R.id.distanceSpinner).setSelection(0)
            }
        })
    }
}

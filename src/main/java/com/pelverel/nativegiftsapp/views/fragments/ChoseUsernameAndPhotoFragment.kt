/*
 * Drives a screen where the user enters a name and continues. When the host activity is created,
 * it gets the view model, registers observers on its LiveData flags, opens the keyboard on the
 * name field and prefills it with a stored first name. Tapping next passes the field text to the
 * view model's updateUser. The view model answers through those flags, which this fragment turns
 * into a spinner, dialogs, a back-stack pop or navigation to Explore.
 */
package com.pelverel.nativegiftsapp.views.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.appcompat.widget.AppCompatEditText
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.fragment.NavHostFragment
import com.pelverel.nativegiftsapp.R
import com.pelverel.nativegiftsapp.StorageManager
import com.pelverel.nativegiftsapp.viewmodels.ChoseUsernameAndPhotoViewModel
import com.pelverel.nativegiftsapp.views.showInfoDialog
import com.pelverel.nativegiftsapp.views.showKeyboard

class ChoseUsernameAndPhotoFragment : Fragment() {

    private lateinit var viewModel: ChoseUsernameAndPhotoViewModel

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_chose_username_and_photo, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // The view model must be assigned before observeViewModel and setListener run, since both
        // read it. Scoping it to this fragment keeps it across configuration changes.
        viewModel = ViewModelProvider(this).get(ChoseUsernameAndPhotoViewModel::class.java)

        observeViewModel()

        view!!.findViewById<AppCompatEditText>(R.id.nameEditText).showKeyboard(requireContext())

        setListener()
        preinsertName()
    }

    private fun preinsertName() {
        val firstName = StorageManager.getGoogleFirstName(requireContext())
        // A null stored first name becomes an empty field rather than the text "null".
        view!!.findViewById<AppCompatEditText>(R.id.nameEditText).setText(firstName ?: "")
        //Move cursor to the end of the name
        view!!.findViewById<AppCompatEditText>(R.id.nameEditText).setSelection(
            view!!.findViewById<AppCompatEditText>(R.id.nameEditText).text!!.length
        )

    }

    private fun showSpinner() {
        view!!.findViewById<ConstraintLayout>(R.id.spinnerLayout).visibility = View.VISIBLE
        // The empty click listener makes the overlay consume taps, so the next button beneath it
        // can't be pressed while processing.
        view!!.findViewById<ConstraintLayout>(R.id.spinnerLayout).setOnClickListener { }
    }

    private fun hideSpinner() {
        view!!.findViewById<ConstraintLayout>(R.id.spinnerLayout).visibility = View.GONE
    }

    private fun setListener() {
        view!!.findViewById<Button>(R.id.nextButton).setOnClickListener {
            // The text is sent as typed, and checking for an empty name is left to the view model,
            // which answers through emptyUsername.
            viewModel.updateUser(view!!.findViewById<AppCompatEditText>(R.id.nameEditText).text.toString())
        }
    }

    fun observeViewModel(){
        viewModel.isProcessing.observe(viewLifecycleOwner, Observer {
            if(it) showSpinner() else hideSpinner()
        })

        /* Observe eventual errors */
        viewModel.emptyUsername.observe(viewLifecycleOwner, Observer {
            if (it) {
                showInfoDialog(requireContext(), getString(R.string.insert_your_name_to_continue))
                // Resetting the flag stops the dialog from reappearing when LiveData redelivers
                // its last value to a new observer, for example after the view is recreated.
                viewModel.emptyUsername.value = false
            }

        })
        viewModel.networkError.observe(viewLifecycleOwner, Observer {
            if (it) {
                showInfoDialog(requireContext(), getString(R.string.network_error))
                viewModel.networkError.value = false
                // After the dialog is shown, the fragment leaves this screen by popping the back
                // stack.
                NavHostFragment.findNavController(this).popBackStack()
            }

        })
        viewModel.generalError.observe(viewLifecycleOwner, Observer{
            if (it) {
                showInfoDialog(requireContext(), getString(R.string.general_error))
                viewModel.generalError.value = false
                NavHostFragment.findNavController(this).popBackStack()
            }
        })

        // The emitted value is ignored, so this observer navigates on any emission, true or false.
        viewModel.done.observe(viewLifecycleOwner, Observer {
            // Navigate to Explore
            val action = ChoseUsernameAndPhotoFragmentDirections.actionChoseUsernameAndPhotoFragmentToExploreFragment()
            NavHostFragment.findNavController(this).navigate(action)
        })
    }
}

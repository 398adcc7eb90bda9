/*
 * Lets the user request a password reset email for the address typed in the form. The button
 * passes the email text to the view model's recoverPassword, and the fragment observes five
 * Boolean LiveData flags that the view model sets. One flag shows or hides the spinner overlay.
 * The others each show a dialog and are then set back to false, so a new observer (for example
 * after the view is recreated) does not receive the same true value and show the dialog again.
 * When the reset email is sent, the fragment also pops itself off the navigation back stack.
 */
package com.pelverel.nativegiftsapp.views.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.fragment.NavHostFragment
import com.pelverel.nativegiftsapp.R
import com.pelverel.nativegiftsapp.viewmodels.RecoverPasswordViewModel
import com.pelverel.nativegiftsapp.views.scrollToBottom
import com.pelverel.nativegiftsapp.views.showInfoDialog
import kotlinx.android.synthetic.main.fragment_recover_password.view.*

class RecoverPasswordFragment : Fragment() {
    private lateinit var viewModel: RecoverPasswordViewModel
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_recover_password, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Scoped to this fragment, so the view model and its flags survive a configuration change
        // but are not shared with other screens.
        viewModel = ViewModelProvider(this).get(RecoverPasswordViewModel::class.java)
        // Must run after viewModel is assigned, because both the click handler and the observers
        // read it.
        setListeners()
        observeViewModel()
    }

    fun setListeners() {
        view!!.recoverPasswordButton.setOnClickListener { viewModel.recoverPassword(view!!.emailEditText.text.toString()) }
        // Scroll to the bottom when the view becomes shorter than its previous height
        requireView().addOnLayoutChangeListener { v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom ->
            val oldHeight = oldBottom - oldTop
            // A height of 0 means this is the first layout, so there is nothing to compare
            // against; a drop from 800 to 500 pixels scrolls to the bottom, while growth does not.
            if (oldHeight != 0 && v.height < oldHeight) {
                scrollToBottom(view!!.scrollView)
            }
        }
    }

    fun observeViewModel() {
        viewModel.isProcessing.observe(viewLifecycleOwner, Observer {
            if(it) {
                showSpinner()
            } else {
                hideSpinner()
            }
        })
        viewModel.resetEmailSent.observe(viewLifecycleOwner, Observer {
            if(it) {
                showInfoDialog(requireContext(),
                    getString(R.string.recover_password_email_sent)
                )
                // Cleared before navigating back, so the success dialog and popBackStack do not
                // run again if the flag is redelivered.
                viewModel.resetEmailSent.value = false
                NavHostFragment.findNavController(this).popBackStack()
            }
        })
        viewModel.networkError.observe(viewLifecycleOwner, Observer {
            if(it) {
                showInfoDialog(requireContext(),getString(R.string.network_error))
                viewModel.networkError.value = false
            }
        })
        viewModel.generalError.observe(viewLifecycleOwner, Observer {
            if(it){
                showInfoDialog(requireContext(),getString(R.string.general_error))
                viewModel.generalError.value = false
            }
        })
        viewModel.emailNotValid.observe(viewLifecycleOwner, Observer {
            if(it){
                showInfoDialog(requireContext(),getString(R.string.not_valid_email))
                viewModel.emailNotValid.value = false
            }
        })
    }
    private fun showSpinner() {
        view!!.spinnerLayout.visibility = View.VISIBLE
        // An empty listener makes the overlay take every tap, so the button beneath cannot be
        // pressed again while a request is running.
        view!!.spinnerLayout.setOnClickListener {  }
    }

    private fun hideSpinner() {
        view!!.spinnerLayout.visibility = View.GONE
    }
}

/*
 * Screen for changing the account password. It hides the main navigation and passes the current,
 * new and repeated new password to ChangePasswordViewModel when the button is pressed. It then
 * reacts to the view model's boolean LiveData flags. isProcessing shows or hides a spinner that
 * covers the screen. Every other flag shows a dialog when it becomes true and is then set back to
 * false. A success flag also pops back to the previous screen.
 */
package com.pelverel.nativegiftsapp.views.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.Navigation
import androidx.navigation.fragment.NavHostFragment
import com.pelverel.nativegiftsapp.R
import com.pelverel.nativegiftsapp.viewmodels.ChangePasswordViewModel
import com.pelverel.nativegiftsapp.views.activities.MainActivity
import com.pelverel.nativegiftsapp.views.showInfoDialog
import kotlinx.android.synthetic.main.fragment_change_password.*

class ChangePasswordFragment : Fragment() {

    // Assigned in onActivityCreated before setListeners and observeViewModel, which both read it.
    private lateinit var viewModel: ChangePasswordViewModel

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_change_password, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        setupActivity()
        // Scoped to the activity rather than this fragment, so the flags keep their values after
        // this screen is closed and reopened.
        viewModel = ViewModelProvider(requireActivity()).get(ChangePasswordViewModel::class.java)
        setListeners()
        observeViewModel()
    }

    // The cast requires the host to be MainActivity; any other host throws ClassCastException
    // here.
    private fun setupActivity() {
        (activity as MainActivity).hideNavView()
    }

    private fun setListeners() {
        // The raw field text is sent unchecked, and every outcome comes back only through the
        // flags observed in observeViewModel.
        changePasswordButton.setOnClickListener {
            viewModel.changePassword(
                passwordEditText.text.toString(),
                newPasswordEditText.text.toString(),
                repeatNewPasswordEditText.text.toString()
            )
        }
        toolbar.setNavigationOnClickListener {
            Navigation.findNavController(requireView()).popBackStack()
        }
    }

    private fun showSpinner() {
        spinnerLayout.visibility = View.VISIBLE
        // Swallows taps so the content below can't be used while processing
        spinnerLayout.setOnClickListener { }
    }

    private fun hideSpinner() {
        spinnerLayout.visibility = View.GONE
    }

    // Each observer is bound to viewLifecycleOwner, so it is removed when the view is destroyed.
    // Observers do not pile up when the view is created again.
    fun observeViewModel() {
        viewModel.isProcessing.observe(viewLifecycleOwner, Observer {
            if (it) {
                showSpinner()
            } else {
                hideSpinner()
            }
        })
        viewModel.passwordChangeSucceeded.observe(viewLifecycleOwner, Observer {
            if (it) {
                // The flag is reset before the dialog and the navigation. LiveData hands its
                // latest value to new observers, so a flag left true would pop a reopened screen
                // at once.
                viewModel.passwordChangeSucceeded.value = false
                showInfoDialog(
                    requireContext(),
                    getString(R.string.password_changed)
                )
                NavHostFragment.findNavController(this).popBackStack()
            }
        })
        viewModel.passwordTooShort.observe(viewLifecycleOwner, Observer {
            if (it) {
                showInfoDialog(
                    requireContext(),
                    getString(R.string.new_password_too_short)
                )
                // The flag is reset after the dialog here. Any order works as long as the flag is
                // false before a later observer subscribes.
                viewModel.passwordTooShort.value = false
            }
        })
        viewModel.passwordAndRepeatPasswordNotEquals.observe(viewLifecycleOwner, Observer {
            if (it) {
                showInfoDialog(
                    requireContext(),
                    getString(R.string.new_password_repeatnewpassword_not_equals)
                )
                viewModel.passwordAndRepeatPasswordNotEquals.value = false
            }
        })
        // These observers follow the same show-then-reset pattern. Assigning value requires the
        // main thread, and LiveData runs observer callbacks on the main thread.
        viewModel.networkError.observe(viewLifecycleOwner, Observer {
            if (it) {
                showInfoDialog(
                    requireContext(),
                    getString(R.string.network_error)
                )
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
        viewModel.wrongCredentials.observe(viewLifecycleOwner, Observer {
            if (it) {
                showInfoDialog(
                    requireContext(),
                    getString(R.string.wrong_password)
                )
                viewModel.wrongCredentials.value = false
            }
        })
        viewModel.missingPassword.observe(viewLifecycleOwner, Observer {
            if (it) {
                showInfoDialog(
                    requireContext(),
                    getString(R.string.missing_password)
                )
                viewModel.missingPassword.value = false
            }
        })
        viewModel.oldAndNewPasswordAreEquals.observe(viewLifecycleOwner, Observer {
            if (it) {
                showInfoDialog(
                    requireContext(),
                    getString(R.string.old_password_and_new_are_equals)
                )
                viewModel.oldAndNewPasswordAreEquals.value = false
            }
        })
    }
}

/*
 * Shows the email login screen, passes the typed credentials to an activity-scoped
 * LoginWithEmailViewModel and reacts to the LiveData values it exposes. Click listeners are wired
 * in onViewCreated. The view model is fetched and observed in onActivityCreated, which runs after
 * onViewCreated, so listeners reach it only through clicks made after both steps. Each Boolean
 * outcome opens a dialog and is then reset to false, so the same outcome is not shown again when
 * the shared view model is observed later.
 */
package com.pelverel.nativegiftsapp.views.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ScrollView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatEditText
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.Navigation
import com.pelverel.nativegiftsapp.R
import com.pelverel.nativegiftsapp.viewmodels.LoginWithEmailViewModel
import com.pelverel.nativegiftsapp.views.hideKeyboard
import com.pelverel.nativegiftsapp.views.scrollToBottom
import com.pelverel.nativegiftsapp.views.showInfoDialog
import com.pelverel.nativegiftsapp.views.activities.MainActivity

class LoginWithEmailFragment: Fragment() {

    /**
     * Set in onActivityCreated and then used by the click handlers and the observers.
     */
    private lateinit var viewModel: LoginWithEmailViewModel

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_login_with_email, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        setupActivity()
        // Scoping to requireActivity() means a recreated fragment gets the same instance as the
        // one before it, including any values still set.
        viewModel = ViewModelProvider(requireActivity()).get(LoginWithEmailViewModel::class.java)
        observeViewModel()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setListeners()
    }

    /**
     * The cast requires MainActivity as host; any other activity makes it throw
     * ClassCastException.
     */
    private fun setupActivity() {
        (activity as MainActivity).hideNavView()
    }

    fun setListeners() {

        requireView().apply {

            findViewById<Button>(R.id.createAccountButton).setOnClickListener {
                Navigation.findNavController(it).navigate(LoginWithEmailFragmentDirections.actionLoginWithEmailFragmentToCreateAccountFragment())
            }

            findViewById<TextView>(R.id.forgottenPassword).setOnClickListener {
                Navigation.findNavController(it).navigate(LoginWithEmailFragmentDirections.actionLoginWithEmailFragmentToRecoverPasswordFragment())
            }

            findViewById<Button>(R.id.loginButton).setOnClickListener {
                // The fields are read when the button is pressed and passed on as typed, empty or
                // not; no check is made here.
                hideKeyboard(requireView(), requireContext())
                val email = findViewById<AppCompatEditText>(R.id.emailEditText).text.toString()
                val password = findViewById<AppCompatEditText>(R.id.passwordEditText).text.toString()
                viewModel.login(email, password)
            }

            // when the view becomes shorter than its previous height (e.g. keyboard shown), scroll to the bottom
            addOnLayoutChangeListener { view, _, _, _, _, _, oldTop, _, oldBottom ->
                val diff = oldBottom - oldTop
                // On the first layout the old bounds are all zero, so diff is zero and no scroll
                // happens.
                if (diff != 0) {
                    // Example: an old height of 1800 and a new height of 1000 gives 1000 < 1800,
                    // so it scrolls; growing back to 1800 does not.
                    if (view.height < diff) {
                        scrollToBottom(requireView().findViewById<ScrollView>(R.id.scrollView))
                    }
                }
            }
        }
    }

    fun observeViewModel() {

        // Observing with viewLifecycleOwner stops updates once the view is destroyed, and the
        // latest value is delivered again to the next view that observes.
        viewModel.isProcessing.observe(viewLifecycleOwner, { isProcessing ->
            if (isProcessing) {
                showSpinner()
            } else {
                hideSpinner()
            }
        })

        //when login is successful, we navigate to a splash screen
        viewModel.user.observe(viewLifecycleOwner, { user ->
            user?.let {
                // Clearing user stops the activity-scoped value from sending a later instance of
                // this screen straight to the splash screen. postValue applies the null later on
                // the main thread, not inside this callback.
                viewModel.user.postValue(null)
                Navigation.findNavController(requireView()).navigate(
                    LoginWithEmailFragmentDirections.actionLoginWithEmailFragmentToSplashScreenFragment())
            }
        })

        // Each flag below is reset synchronously after its dialog, so a stored true is never
        // replayed. The reset calls the observer again with false, which does nothing.
        viewModel.wrongCredentials.observe(viewLifecycleOwner, { wrongCredentials ->
            if (wrongCredentials) {
                showInfoDialog(requireContext(), getString(R.string.wrong_access_data))
                viewModel.wrongCredentials.value = false
            }
        })

        viewModel.networkError.observe(viewLifecycleOwner, { networkError ->
            if (networkError) {
                showInfoDialog(requireContext(), getString(R.string.network_error))
                viewModel.networkError.value = false
            }
        })

        viewModel.generalError.observe(viewLifecycleOwner, { generalError ->
            if (generalError) {
                showInfoDialog(requireContext(), getString(R.string.general_error))
                viewModel.generalError.value = false
            }
        })

        // Unlike the other flags, this one opens a two-button dialog that can request the
        // verification email again.
        viewModel.userNotActivated.observe(viewLifecycleOwner, { userNotActivated ->
            if (userNotActivated) {
                showUserNotActivatedDialog()
                viewModel.userNotActivated.value = false
            }
        })

        viewModel.verificationEmailResent.observe(viewLifecycleOwner, { verificationEmailResent ->
            if (verificationEmailResent) {
                showInfoDialog(requireContext(), getString(R.string.email_resent))
                viewModel.verificationEmailResent.value = false
            }
        })

        viewModel.emailNotValid.observe(viewLifecycleOwner, { isNotValid ->
            if (isNotValid) {
                showInfoDialog(requireContext(), getString(R.string.not_valid_email))
                viewModel.emailNotValid.value = false
            }
        })
        viewModel.missingPassword.observe(viewLifecycleOwner, { isMissingPassword ->
            if (isMissingPassword) {
                showInfoDialog(requireContext(), getString(R.string.login_missing_password))
                viewModel.missingPassword.value = false
            }
        })
    }

    private fun showSpinner() {
        requireView().findViewById<ConstraintLayout>(R.id.spinnerLayout).visibility = View.VISIBLE
        // Giving the overlay a click listener makes it clickable, so taps that land on it are
        // consumed there.
        requireView().findViewById<ConstraintLayout>(R.id.spinnerLayout).setOnClickListener {
            //we do not want interaction while this view is visible
        }
    }

    private fun hideSpinner() {
        requireView().findViewById<ConstraintLayout>(R.id.spinnerLayout).visibility = View.GONE
    }

    private fun showUserNotActivatedDialog() {
        val dialogBuilder = AlertDialog.Builder(requireContext()).apply {
            // The positive button only dismisses the dialog. The negative button reads the fields
            // at the moment it is pressed, so they may differ from the values used to log in, and
            // passes them to resendEmail.
            setMessage(getString(R.string.user_not_activated))
                .setPositiveButton(R.string.ok) { _, _ ->
                }
                .setNegativeButton(R.string.resend_email) { _, _ ->
                    val email = requireView().findViewById<AppCompatEditText>(R.id.emailEditText).text.toString()
                    val password = requireView().findViewById<AppCompatEditText>(R.id.passwordEditText).text.toString()
                    viewModel.resendEmail(email, password)
                }
        }
        val alert = dialogBuilder.create()
        alert.show()
    }
}

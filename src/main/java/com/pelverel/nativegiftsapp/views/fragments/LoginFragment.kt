/*
 * Shows the login screen and hides the activity's navigation view. It offers email login, Google
 * sign-in, and tappable privacy-policy and terms-of-use links. Google sign-in launches
 * MainActivity's sign-in intent, and onActivityResult passes the returned account to
 * LoginWithGoogleViewModel. Observers registered in onActivityCreated respond to that view model's
 * LiveData: processing shows or hides a blocking spinner, a non-null user navigates to the splash
 * screen, and error flags open a dialog. The user and error observers reset their LiveData after
 * acting, so each event is handled once.
 */
package com.pelverel.nativegiftsapp.views.fragments

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.Navigation
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInStatusCodes
import com.google.android.gms.common.api.ApiException
import com.pelverel.nativegiftsapp.R
import com.pelverel.nativegiftsapp.viewmodels.LoginWithGoogleViewModel
import com.pelverel.nativegiftsapp.views.activities.MainActivity
import com.pelverel.nativegiftsapp.views.showInfoDialog

class LoginFragment : Fragment() {

    private lateinit var viewModel: LoginViewModel
    private lateinit var loginWithGoogleViewModel: LoginWithGoogleViewModel
    /**
     * The Google button sends this request code, and onActivityResult uses it to pick out the
     * sign-in result.
     */
    private val RC_GOOGLE_SIGN_IN = 1

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_login, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        setupActivity()
        // Both view models are scoped to this fragment and must exist before observeViewModel
        // runs, because the observers read loginWithGoogleViewModel.
        viewModel = ViewModelProvider(this).get(LoginViewModel::class.java)
        loginWithGoogleViewModel =
            ViewModelProvider(this).get(LoginWithGoogleViewModel::class.java)
        // viewLifecycleOwner is available here because onViewCreated has already run and the view
        // exists.
        observeViewModel()

    }

    /**
     * The host activity must be MainActivity, or this cast fails.
     */
    private fun setupActivity() {
        (activity as MainActivity).hideNavView()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setListeners()
        setTermsOfUseAndPrivacyPolicyListeners()
    }

    /**
     * Each link string is found by searching the full consent sentence for the separately defined
     * privacy and terms strings.
     */
    private fun setTermsOfUseAndPrivacyPolicyListeners() {
        val privacy: String = getString(R.string.privacy_policy)
        val terms: String = getString(R.string.terms_of_use)
        val text: SpannableString =
            SpannableString(getString(R.string.by_logging_with_google_accepter_privacy_policy_terms_of_use))


        val privacyClick: ClickableSpan = object : ClickableSpan() {
            override fun onClick(textView: View) {
                Navigation.findNavController(view!!).navigate(
                    LoginFragmentDirections.actionLoginFragmentToPrivacyPolicyFragment()
                )
            }

            // The link is underlined and painted in the accent color rather than the theme's
            // default link color.
            override fun updateDrawState(ds: TextPaint) {
                super.updateDrawState(ds)
                ds.isUnderlineText = true
                ds.color = ContextCompat.getColor(requireContext(), R.color.colorAccent)
            }
        }

        val termsClick: ClickableSpan = object : ClickableSpan() {
            override fun onClick(textView: View) {
                Navigation.findNavController(view!!).navigate(
                    LoginFragmentDirections.actionLoginFragmentToTermsOfUseFragment()
                )
            }

            override fun updateDrawState(ds: TextPaint) {
                super.updateDrawState(ds)
                ds.isUnderlineText = true
                ds.color = ContextCompat.getColor(requireContext(), R.color.colorAccent)
            }
        }

        val flag = Spannable.SPAN_EXCLUSIVE_EXCLUSIVE

        // indexOf uses the first match, and the sentence must contain each link string exactly, or
        // indexOf returns -1 and setSpan throws. For example, a 14-character privacy string
        // starting at index 40 gets a span from 40 up to 54.
        text.setSpan(privacyClick, text.indexOf(privacy), text.indexOf(privacy) + privacy.length, flag);
        text.setSpan(termsClick, text.indexOf(terms), text.indexOf(terms) + terms.length, flag);

        requireView().findViewById<TextView>(R.id.googlePolicyAndTermsTextView).apply {
            setText(text)
        }

        requireView().findViewById<TextView>(R.id.googlePolicyAndTermsTextView).apply {
            // The TextView needs LinkMovementMethod to pass taps to the ClickableSpans.
            movementMethod = LinkMovementMethod.getInstance()
        }
        requireView().findViewById<TextView>(R.id.googlePolicyAndTermsTextView).apply {
            // A transparent highlight stops a tapped link from showing a colored background.
            setHighlightColor(Color.TRANSPARENT)
        }
    }

    private fun setListeners() {
        requireView().findViewById<Button>(R.id.loginWithEmailButton).setOnClickListener {
            Navigation.findNavController(it)
                .navigate(LoginFragmentDirections.actionLoginFragmentToLoginWithEmailFragment())
        }
        // activity?.let skips the launch only when the fragment has no activity, and the intent
        // comes from the client held by MainActivity.
        requireView().findViewById<Button>(R.id.loginWithGoogleButton).setOnClickListener {
            activity?.let {
                startActivityForResult(
                    (activity as MainActivity).googleSignInClient.signInIntent,
                    RC_GOOGLE_SIGN_IN
                )
            }

        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (requestCode == RC_GOOGLE_SIGN_IN) {
            val task = GoogleSignIn.getSignedInAccountFromIntent(data)
            try {
                // getResult throws ApiException when sign-in fails or is cancelled, so only a
                // successful account reaches the view model together with the activity's client.
                val account = task.getResult(ApiException::class.java)!!
                loginWithGoogleViewModel.firebaseAuthWithGoogle(
                    account,
                    (activity as MainActivity).googleSignInClient
                );
            } catch (e: ApiException) {
                // do nothing if user deny access
                if (e.statusCode != GoogleSignInStatusCodes.SIGN_IN_CANCELLED) {
                    // Any failure other than cancellation opens the general error dialog.
                    showInfoDialog(requireContext(), getString(R.string.general_error))
                }
            }
        }


    }

    /**
     * The empty click listener makes the overlay consume taps, so buttons underneath can't be
     * pressed while processing.
     */
    private fun showSpinner() {
        requireView().findViewById<ConstraintLayout>(R.id.spinnerLayout).apply {
            visibility = View.VISIBLE
        }
        requireView().findViewById<ConstraintLayout>(R.id.spinnerLayout).apply {
            setOnClickListener { }
        }
    }

    private fun hideSpinner() {
        requireView().findViewById<ConstraintLayout>(R.id.spinnerLayout).apply {
            visibility = View.GONE
        }
    }

    fun observeViewModel() {
        loginWithGoogleViewModel.isProcessing.observe(viewLifecycleOwner, Observer { isLoading ->
            if (isLoading) {
                showSpinner()
            } else {
                hideSpinner()
            }
        })
        // Clearing user to null stops the observer from navigating again when it re-attaches to
        // the retained LiveData. postValue applies the reset after this callback returns.
        loginWithGoogleViewModel.user.observe(viewLifecycleOwner, Observer { user ->
            if (user != null) {
                loginWithGoogleViewModel.user.postValue(null)
                Navigation.findNavController(requireView()).navigate(
                    LoginFragmentDirections.actionLoginFragmentToSplashScreenFragment()
                )
            }
        })
        loginWithGoogleViewModel.networkError
            .observe(viewLifecycleOwner, Observer { isError ->
                if (isError) {
                    showInfoDialog(requireContext(), getString(R.string.network_error))
                    // Resetting the flag to false marks the error as shown, so each error opens
                    // the dialog once.
                    loginWithGoogleViewModel.networkError.value = false
                }
            })
        loginWithGoogleViewModel.generalError
            .observe(viewLifecycleOwner, Observer { isError ->
                if (isError) {
                    showInfoDialog(requireContext(), getString(R.string.general_error))
                    loginWithGoogleViewModel.generalError.value = false
                }
            })
    }

}

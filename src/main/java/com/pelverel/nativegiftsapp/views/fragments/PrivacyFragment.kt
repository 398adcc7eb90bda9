/*
 * Displays the user's agreement to the terms of use and privacy policy as one checkbox and lets
 * the user withdraw that agreement. The checkbox state comes from the view model's consents list,
 * and spinner visibility follows its processing flag. Error flags show a dialog and leave the
 * screen. Unchecking the box asks for confirmation; "yes" asks the view model to delete both
 * consents, and the deleted flag then sends the app to the splash screen. onActivityCreated must
 * assign the view model before the listener and observer setup runs, because every later step
 * reads it.
 */
package com.pelverel.nativegiftsapp.views.fragments

import android.graphics.Color
import android.os.Bundle
import android.text.SpannableString
import android.text.Spanned
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.Navigation
import androidx.navigation.fragment.NavHostFragment

import com.pelverel.nativegiftsapp.R
import com.pelverel.nativegiftsapp.viewmodels.PrivacyViewModel
import com.pelverel.nativegiftsapp.views.activities.MainActivity
import com.pelverel.nativegiftsapp.views.showInfoDialog

class PrivacyFragment : Fragment() {

    /**
     * Lateinit: reading it before onActivityCreated assigns it throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var viewModel: PrivacyViewModel

    override
    fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(
            R.layout.fragment_privacy, container, false
        )
    }

    override
    fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // ViewModelProvider(this) scopes the model to this fragment, so the same instance and its
        // LiveData values outlive configuration changes.
        viewModel = ViewModelProvider(this).get(PrivacyViewModel::class.java)

        (activity as? MainActivity)?.showNavView()

        setListeners()
        setTermsOfUseAndPrivacyPolicyListeners()
        // The observers are bound to viewLifecycleOwner, so they detach when the view is
        // destroyed. The checkbox change listener is first installed by the consents observer, so
        // the box reacts to nothing until a consents value arrives.
        observeViewModel()
    }

    private fun setTermsOfUseAndPrivacyPolicyListeners() {
        val privacy_policy_text = getString(R.string.privacy_policy)
        val terms_of_use_text = getString(R.string.terms_of_use)

        // Each link's range is the first occurrence of its title inside this sentence, ending at
        // start plus title length. A title found at index 13 with length 14 gets the range 13 to
        // 27, end exclusive. If the sentence lacks a title, indexOf returns -1 and setSpan throws.
        val text = SpannableString(getString(R.string.declaration_accepted_privacy_policy_terms_of_use))
        val clickableSpanPrivacyPolicy: ClickableSpan = object : ClickableSpan() {
            override fun onClick(textView: View) {
                Navigation.findNavController(view!!)
                    .navigate(PrivacyFragmentDirections.actionPrivacyFragmentToPrivacyPolicyFragment())
            }

            // Overrides the default link styling so both titles are drawn underlined in the accent
            // colour.
            override fun updateDrawState(ds: TextPaint) {
                super.updateDrawState(ds)
                ds.isUnderlineText = true
                ds.color = ContextCompat.getColor(requireContext(),R.color.colorAccent)
            }
        }

        val clickableSpanTermsOfUse: ClickableSpan = object : ClickableSpan() {
            override fun onClick(textView: View) {
                Navigation.findNavController(view!!)
                    .navigate(PrivacyFragmentDirections.actionPrivacyFragmentToTermsOfUseFragment())
            }

            override fun updateDrawState(ds: TextPaint) {
                super.updateDrawState(ds)
                ds.isUnderlineText = true
                ds.color = ContextCompat.getColor(requireContext(),R.color.colorAccent)
            }
        }

        // set clickable span
        text.setSpan(
            clickableSpanPrivacyPolicy,
            text.indexOf(privacy_policy_text),
            text.indexOf(privacy_policy_text) + privacy_policy_text.length,
            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        text.setSpan(
            clickableSpanTermsOfUse,
            text.indexOf(terms_of_use_text),
            text.indexOf(terms_of_use_text) + terms_of_use_text.length,
            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
        )

        requireView().findViewById<TextView>(R.id.acceptTermOfUseAndPrivacyPolicyTextView).text = text
        // ClickableSpan only receives taps when the TextView uses LinkMovementMethod.
        requireView().findViewById<TextView>(R.id.acceptTermOfUseAndPrivacyPolicyTextView).movementMethod = LinkMovementMethod.getInstance()
        // A transparent highlight hides the tint that would otherwise flash over a link while it
        // is pressed.
        requireView().findViewById<TextView>(R.id.acceptTermOfUseAndPrivacyPolicyTextView).highlightColor = Color.TRANSPARENT
    }

    private fun setListeners() {
        requireView().findViewById<Toolbar>(R.id.toolbar).setNavigationOnClickListener {
            Navigation.findNavController(requireView()).popBackStack()
        }
    }

    private fun showSpinner() {
        requireView().findViewById<ConstraintLayout>(R.id.contentLayout).visibility = View.GONE
        requireView().findViewById<ConstraintLayout>(R.id.spinnerLayout).visibility = View.VISIBLE
        // The empty click listener makes the overlay consume taps, so content underneath cannot be
        // touched while processing runs.
        requireView().findViewById<ConstraintLayout>(R.id.spinnerLayout).setOnClickListener { }
    }

    private fun hideSpinner() {
        requireView().findViewById<ConstraintLayout>(R.id.contentLayout).visibility = View.VISIBLE
        requireView().findViewById<ConstraintLayout>(R.id.spinnerLayout).visibility = View.GONE
    }

    fun observeViewModel() {
        viewModel.isProcessing.observe(viewLifecycleOwner, Observer { isProcessing ->
            if (isProcessing) {
                showSpinner()
            }else {
                hideSpinner()
            }
        })

        viewModel.networkError.observe(viewLifecycleOwner, Observer { networkError ->
            if (networkError) {
                requireContext().showInfoDialog(getString(R.string.network_error))
                // The flag is reset before leaving because LiveData replays its last value to new
                // observers. Without the reset, returning to this screen would show the dialog and
                // pop again.
                viewModel.networkError.value = false
                NavHostFragment.findNavController(this).popBackStack()
            }
        })

        viewModel.generalError.observe(viewLifecycleOwner, Observer { generalError ->
            if (generalError) {
                requireContext().showInfoDialog(getString(R.string.general_error))
                viewModel.generalError.value = false
                NavHostFragment.findNavController(this).popBackStack()
            }
        })

        viewModel.termOfUseAndPrivacyPolicyConsentsDeleted.observe(viewLifecycleOwner,Observer { termOfUseAndPrivacyPolicyConsentsDeleted ->
            if (termOfUseAndPrivacyPolicyConsentsDeleted) {
                viewModel.termOfUseAndPrivacyPolicyConsentsDeleted.value = false
                // The flag is reset first for the same replay reason, then the app goes to the
                // splash screen once the view model reports deletion.
                NavHostFragment.findNavController(this).navigate(PrivacyFragmentDirections.actionPrivacyFragmentToSplashScreenFragment())
            }
        })

        viewModel.consents.observe(viewLifecycleOwner,Observer{ consents ->
            val privacy_policy_consents = consents.filter { consentRecord ->
                consentRecord.documents_type == "PRIVACY_POLICY"
            }

            // Only the first PRIVACY_POLICY record is used; with no such record the consent counts
            // as false.
            val privacyPolicyConsent = if (privacy_policy_consents.isNotEmpty()) {
                privacy_policy_consents.first().consent_value
            }else {
                false
            }

            val termsOfUseConsent = consents.filter { consentRecord ->
                consentRecord.documents_type == "TERMS"
            }.let {
                if (it.isNotEmpty()) {
                    it.first().consent_value
                }else {
                    false
                }
            }

            // The listener is removed so that this programmatic setChecked(false) does not open
            // the withdrawal dialog. It is restored right after.
            acceptTermOfUseAndPrivacyPolicyDisableListener()
            // The box is checked only when both consents are true. For example, privacy true with
            // no TERMS record gives false, so the box is unchecked.
            requireView().findViewById<CheckBox>(R.id.acceptTermOfUseAndPrivacyPolicy).isChecked = privacyPolicyConsent && termsOfUseConsent
            acceptTermOfUseAndPrivacyPolicyEnableListener()
        })
    }

    internal fun acceptTermOfUseAndPrivacyPolicyDisableListener() {
        // The no-op lambda replaces the real listener, so state changes made in code pass
        // silently.
        requireView().findViewById<CheckBox>(R.id.acceptTermOfUseAndPrivacyPolicy).setOnCheckedChangeListener { _, _ -> }
    }

    /**
     * Only an uncheck reacts; checking the box does nothing here. While the dialog is open, every
     * path out of it reinstalls this same listener.
     */
    internal fun acceptTermOfUseAndPrivacyPolicyEnableListener() {
        requireView().findViewById<CheckBox>(R.id.acceptTermOfUseAndPrivacyPolicy).setOnCheckedChangeListener(
            CompoundButton.OnCheckedChangeListener { _, isChecked ->
                if (!isChecked) {
                    // The listener is removed while the dialog is open so that restoring the
                    // checkbox from the No button does not fire it again. Both buttons, and a cancel, turn it
                    // back on.
                    acceptTermOfUseAndPrivacyPolicyDisableListener()
                    val builder = AlertDialog.Builder(requireContext())
                        // Set the alert dialog properties
                        builder
                            .setMessage(getString(R.string.cancel_consent_privacy_policy_and_terms))
                            .setPositiveButton(R.string.yes) { _, _ ->
                                // remove consent
                                viewModel.deleteTermOfUseAndPrivacyPolicyConsents((activity as MainActivity).googleSignInClient)
                                // The box stays unchecked after "yes". The outcome arrives later
                                // through the deleted, network-error or general-error flags
                                // observed above.
                                acceptTermOfUseAndPrivacyPolicyEnableListener()
                            }
                            .setNegativeButton(R.string.no) { _, _ ->
                                // keep the consent: restore the checkbox
                                requireView().findViewById<CheckBox>(R.id.acceptTermOfUseAndPrivacyPolicy).isChecked = true
                                acceptTermOfUseAndPrivacyPolicyEnableListener()
                            }
                            .setOnCancelListener {
                                // dismissed with no answer: the consent is kept, as with No
                                requireView().findViewById<CheckBox>(R.id.acceptTermOfUseAndPrivacyPolicy).isChecked = true
                                acceptTermOfUseAndPrivacyPolicyEnableListener()
                            }

                        // Display the alert dialog on screen
                        builder.create().show()
                }
            }
        )
    }

}

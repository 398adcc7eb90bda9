/*
 * Runs the account sign-up screen: it inflates the form, gets a fragment-scoped
 * CreateAccountViewModel, and sends the typed email, both passwords and the checkbox state to it
 * when the create button is pressed. Results come back as Boolean LiveData flags. Each observer
 * reacts to true by showing a dialog, or the spinner, or by leaving the screen, and then writes
 * false back so the event is not replayed. The declaration text gets two clickable ranges that
 * navigate to the privacy policy and terms of use screens. onViewCreated must assign viewModel
 * before observeViewModel and setListeners run, because both read the lateinit field.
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
import android.widget.Button
import android.widget.CheckBox
import android.widget.ScrollView
import android.widget.TextView

import androidx.appcompat.widget.AppCompatEditText
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.Navigation
import androidx.navigation.fragment.NavHostFragment

import com.pelverel.nativegiftsapp.R
import com.pelverel.nativegiftsapp.viewmodels.CreateAccountViewModel
import com.pelverel.nativegiftsapp.views.hideKeyboard
import com.pelverel.nativegiftsapp.views.scrollToBottom
import com.pelverel.nativegiftsapp.views.showInfoDialog

class CreateAccountFragment : Fragment() {
    /**
     * Assigned in onViewCreated; reading it earlier throws UninitializedPropertyAccessException.
     */
    private lateinit var viewModel: CreateAccountViewModel


    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_create_account, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Scoped to this fragment, so the same ViewModel and its LiveData values outlive view
        // recreation; that is why every flag observer resets its flag after handling it.
        viewModel = ViewModelProvider(this).get(CreateAccountViewModel::class.java)

        //region listeners
        setListeners()
        //endregion

        //region observe viewModel
        observeViewModel()
        //endregion

        //region enable link on privacy policy and terms of use
        setTermsOfUseAndPrivacyPolicyListeners()
        //endregion
    }

    /**
     * Both phrases must appear verbatim in the declaration string. indexOf finds only the first
     * match and returns -1 when there is none, and setSpan rejects such a range. For example, a
     * phrase found at index 13 with length 14 gets a span over 13 until 27, end exclusive.
     */
    private fun setTermsOfUseAndPrivacyPolicyListeners() {
        val privacyPolicy = getString(R.string.privacy_policy)
        val termsOfUse = getString(R.string.terms_of_use)

        val spanString =
                SpannableString(getString(R.string.declaration_accepted_privacy_policy_terms_of_use))

        val privacyPolicySpan = object : ClickableSpan() {

            override fun onClick(textView: View) {
                // Fragment.view is non-null whenever the span can be tapped, because the TextView
                // holding it is part of that view.
                Navigation.findNavController(view!!).navigate(
                        CreateAccountFragmentDirections.actionCreateAccountFragmentToPrivacyPolicyFragment()
                )
            }

            // Called whenever the span is drawn, so the underline and accent colour stay applied
            // for the whole life of the text.
            override fun updateDrawState(ds: TextPaint) {
                super.updateDrawState(ds)
                ds.isUnderlineText = true
                ds.color = ContextCompat.getColor(requireContext(), R.color.colorAccent)
            }

        }
        val termsOfUseSpan = object : ClickableSpan() {

            override fun onClick(textView: View) {
                Navigation.findNavController(view!!).navigate(
                        CreateAccountFragmentDirections.actionCreateAccountFragmentToTermsOfUseFragment()
                )
            }

            override fun updateDrawState(ds: TextPaint) {
                super.updateDrawState(ds)
                ds.isUnderlineText = true
                ds.color = ContextCompat.getColor(requireContext(), R.color.colorAccent)
            }
        }



        // set click event
        spanString.setSpan(
                privacyPolicySpan,
                spanString.indexOf(privacyPolicy),
                spanString.indexOf(privacyPolicy) + privacyPolicy.length,
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
        )

        // SPAN_EXCLUSIVE_EXCLUSIVE keeps the span from growing if text is inserted at either edge
        // of the phrase.
        spanString.setSpan(
                termsOfUseSpan,
                spanString.indexOf(termsOfUse),
                spanString.indexOf(termsOfUse) + termsOfUse.length,
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
        )


        //set string to textView
        requireView().findViewById<TextView>(R.id.acceptTermOfUseAndPrivacyPolicyTextView).text =
                spanString

        // enable LinkMovementMethod (without this onClick event are ignored)
        requireView().findViewById<TextView>(R.id.acceptTermOfUseAndPrivacyPolicyTextView).movementMethod =
                LinkMovementMethod.getInstance()

        // Without a transparent highlight, LinkMovementMethod paints the default selection colour
        // over the tapped range.
        requireView().findViewById<TextView>(R.id.acceptTermOfUseAndPrivacyPolicyTextView).highlightColor =
                Color.TRANSPARENT
    }

    private fun setListeners() {
        //region createAccountButton listener
        requireView().findViewById<Button>(R.id.createAccountButton).setOnClickListener(object : View.OnClickListener {
            override fun onClick(clickedView: View?) {
                // hide keyboard
                requireView().hideKeyboard(requireContext())

                // Values are read at click time, and no checks happen here. Every validation or
                // server outcome returns asynchronously through the flags observed in
                // observeViewModel.
                viewModel.createUser(
                        email = requireView().findViewById<AppCompatEditText>(R.id.emailEditText).text.toString(),
                        password = requireView().findViewById<AppCompatEditText>(R.id.passwordEditText).text.toString(),
                        repeatPassword = requireView().findViewById<AppCompatEditText>(R.id.repeatPasswordEditText).text.toString(),
                        policyAndTermsAccepted = requireView().findViewById<CheckBox>(R.id.acceptTermOfUseAndPrivacyPolicy).isChecked
                )
            }
        })
        //endregion

        //region layout listener

        requireView().addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
            override fun onLayoutChange(
                    view: View,
                    left: Int,
                    top: Int,
                    right: Int,
                    bottom: Int,
                    oldLeft: Int,
                    oldTop: Int,
                    oldRight: Int,
                    oldBottom: Int
            ) {
                // This holds the previous height of the root view, not a difference. The zero
                // check skips the first layout, where the old bounds are all 0. If the view
                // shrinks, for example from 1800 to 1100 pixels when the keyboard opens, 1100 <
                // 1800 and the scroll view jumps to the bottom so the button stays visible.
                val heightDiff = oldBottom - oldTop
                if (heightDiff != 0) {
                    if (view.height < heightDiff) {
                        // only if keyboard is shown
                        requireView().findViewById<ScrollView>(R.id.scrollView).scrollToBottom()
                    }
                }
            }

        })


        //endregion
    }

    /**
     * Registering a click listener makes the overlay clickable, so it absorbs taps that would
     * otherwise reach the form underneath while processing runs. The lambda's null result is
     * discarded.
     */
    private fun showSpinner() {
        requireView().findViewById<ConstraintLayout>(R.id.spinnerLayout).visibility = View.VISIBLE
        requireView().findViewById<ConstraintLayout>(R.id.spinnerLayout)
                .setOnClickListener {
                    null
                }
    }

    /**
     * GONE removes the overlay from layout entirely, so taps reach the form again.
     */
    private fun hideSpinner() {
        requireView().findViewById<ConstraintLayout>(R.id.spinnerLayout).visibility = View.GONE
    }

    /**
     * Every observer is bound to viewLifecycleOwner, so it is removed when the view is destroyed
     * and added afresh on the next onViewCreated, without duplicates piling up.
     */
    fun observeViewModel() {
        //region isProcessing observer
        viewModel.isProcessing.observe(viewLifecycleOwner, object : Observer<Boolean> {
            override fun onChanged(value: Boolean?) {
                // A null value would throw NullPointerException here, so every flag must only ever
                // hold true or false.
                if (value!!) {
                    showSpinner()
                } else {
                    hideSpinner()
                }
            }
        })
        //endregion


        //region userCreation observer
        viewModel.userCreationSucceeded.observe(viewLifecycleOwner, object : Observer<Boolean> {
            override fun onChanged(value: Boolean?) {
                // Only true is acted on; the false written back below is dispatched again to this
                // observer and is ignored.
                if (value!!) {
                    // inform user
                    requireContext().showInfoDialog(getString(R.string.check_your_inbox))

                    // service: reset userCreationSucceeded variable
                    viewModel.userCreationSucceeded.value = false

                    // The reset happens before navigation, so a recreated view or a returning
                    // observer does not see true again and repeat the dialog and the pop.
                    val navController =
                            NavHostFragment.findNavController(this@CreateAccountFragment)
                    // Returns to whichever destination opened this screen, not to a fixed route.
                    navController.popBackStack()
                }
            }
        })
        //endregion

        //region passwordTooShort observer
        viewModel.passwordTooShort.observe(viewLifecycleOwner, object : Observer<Boolean> {
            override fun onChanged(value: Boolean?) {
                // Setting the value inside onChanged re-enters this observer with false, which
                // falls through the if.
                if (value!!) {
                    requireContext().showInfoDialog(getString(R.string.password_too_short))

                    // service variable: reset
                    viewModel.passwordTooShort.value = false
                }
            }

        })
        //endregion

        //region passwordAndRepeatNotMatches
        viewModel.passwordAndRepeatPasswordNotEquals.observe(
                viewLifecycleOwner,
                object : Observer<Boolean> {
                    override fun onChanged(value: Boolean?) {
                        // Shown when the ViewModel reports that the two password fields passed to
                        // createUser differ.
                        if (value!!) {
                            requireContext().showInfoDialog(getString(R.string.password_repeatpassword_not_equals))
                            viewModel.passwordAndRepeatPasswordNotEquals.value = false
                        }

                    }
                }
        )
        //endregion

        //region emailAlreadyUse
        viewModel.emailAlreadyUsed.observe(viewLifecycleOwner, object : Observer<Boolean> {
            override fun onChanged(value: Boolean?) {
                // Like the other flags, it is cleared right after the dialog, so the message
                // appears once per reported failure.
                if (value!!) {
                    requireContext().showInfoDialog(getString(R.string.email_already_used))
                    viewModel.emailAlreadyUsed.value = false
                }
            }
        })
        //endregion

        //region networkError
        viewModel.networkError.observe(viewLifecycleOwner, object : Observer<Boolean> {
            override fun onChanged(value: Boolean?) {
                // Set from the ViewModel's own processing, not from a field in the form. The
                // dialog text is the only feedback for this case.
                if (value!!) {
                    requireContext().showInfoDialog(getString(R.string.network_error))
                    viewModel.networkError.value = false
                }
            }
        })
        //endregion

        //region generalError
        viewModel.generalError.observe(viewLifecycleOwner, object : Observer<Boolean> {
            override fun onChanged(value: Boolean?) {
                // Handled in the same show-once way. This flag carries no detail beyond true, so
                // the dialog shows one fixed string.
                if (value!!) {
                    requireContext().showInfoDialog(getString(R.string.general_error))
                    viewModel.generalError.value = false
                }
            }
        })
        //endregion

        //region notValidEmail
        viewModel.emailNotValid.observe(viewLifecycleOwner, object : Observer<Boolean> {
            override fun onChanged(value: Boolean?) {
                // The email text is passed to createUser as typed; this dialog is the only place
                // an invalid address is reported.
                if (value!!) {
                    requireContext().showInfoDialog(getString(R.string.not_valid_email))
                    viewModel.emailNotValid.value = false
                }
            }
        })
        //endregion

        //region policyAndTermsNotAccepted
        viewModel.policyAndTermsNotAccepted.observe(viewLifecycleOwner, object : Observer<Boolean> {

            override fun onChanged(value: Boolean?) {
                // It reflects the checkbox state that was read when the button was pressed, not
                // the checkbox's current state.
                if (value!!) {
                    requireContext().showInfoDialog(getString(R.string.privacy_policy_and_terms_not_accepted_dialog_text))
                    viewModel.policyAndTermsNotAccepted.value = false
                }
            }

        })
        //endregion
    }
}

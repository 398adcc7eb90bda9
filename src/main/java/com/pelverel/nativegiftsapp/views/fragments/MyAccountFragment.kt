/*
 * Runs the account screen. When attached it reads an optional destination argument, and once the
 * view exists a destination of either items list sends the user straight to the items screen with
 * no transition. After the activity is created it shows the nav bar, gets its view models and
 * wires each row to navigation, a logout confirmation or a support email. It also picks a
 * description from the stored login type. LiveData flags from MyAccountViewModel drive a spinner,
 * info dialogs and, after logout, navigation to the splash screen; each one-shot flag is set back
 * to false once handled.
 */
package com.pelverel.nativegiftsapp.views.fragments

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.Navigation
import androidx.navigation.fragment.NavHostFragment

import com.pelverel.nativegiftsapp.R
import com.pelverel.nativegiftsapp.StorageManager
import com.pelverel.nativegiftsapp.viewmodels.LoginWithGoogleViewModel
import com.pelverel.nativegiftsapp.viewmodels.MyAccountViewModel
import com.pelverel.nativegiftsapp.views.showInfoDialog
import com.pelverel.nativegiftsapp.views.activities.MainActivity

class MyAccountFragment : Fragment() {

    private lateinit var viewModel: MyAccountViewModel
    private lateinit var loginWithGoogleViewModel: LoginWithGoogleViewModel
    /**
     * Filled from the arguments in onAttach and cleared in onViewCreated after its first use, so a
     * later view recreation on the same instance does not redirect again.
     */
    private var destination: String? = null

    override fun onAttach(context: Context) {
        // Reads the arguments before super.onAttach so destination is ready before onViewCreated
        // runs.
        getArgs()
        super.onAttach(context)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_my_account, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        setupActivity()
        // Scoped to this fragment, while the login view model is scoped to the activity via
        // requireActivity().
        viewModel = ViewModelProvider(this).get(MyAccountViewModel::class.java)
        loginWithGoogleViewModel =
            ViewModelProvider(requireActivity()).get(LoginWithGoogleViewModel::class.java)
        setListeners()
        observeViewModel()
        // Only the exact stored value "GOOGLE" selects the Google text; any other value selects
        // the email text.
        requireView().findViewById<TextView>(R.id.myAccountSectionDescription).text =
            getString(
                if (StorageManager.getLoginType(requireContext()) == "GOOGLE") R.string.my_profile_description_login_with_google
                else R.string.my_profile_description_login_with_email
            )
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        destination?.let {
            // Any other destination value causes no navigation but is still cleared.
            if (it == "MY_ITEMS" || it == "MY_ITEMS_TO_REVIEW") {
                MyAccountFragmentDirections.actionMyAccountFragmentToMyItemsFragmentNoTransition()
                    .apply{
                        // Inside apply this assigns the action's own destination property, not the
                        // fragment field, so the items screen receives the same value, e.g.
                        // "MY_ITEMS_TO_REVIEW".
                        destination = it
                    }.also{ action ->
                        Navigation.findNavController(requireView()).navigate(action)
                    }
            }
            destination = null
        }
    }

    private fun setupActivity() {
        (activity as MainActivity).showNavView()
    }

    private fun getArgs() {
        arguments?.let {
            destination = MyAccountFragmentArgs.fromBundle(it).destination
        }
    }

    private fun showSpinner() {
        // Shows the full-screen spinner overlay while isProcessing is true.
        requireView().findViewById<ConstraintLayout>(R.id.spinnerLayout).visibility = View.VISIBLE
        //Other views behind will not be clickable.
        requireView().findViewById<ConstraintLayout>(R.id.spinnerLayout)
            .setOnClickListener {}
    }

    private fun hideSpinner() {
        requireView().findViewById<ConstraintLayout>(R.id.spinnerLayout).visibility = View.GONE
    }

    private fun sendEmail(){
            // The mailto selector limits the chooser to email apps, while the ACTION_SEND intent
            // carries the address and subject extras.
            val selectorIntent = Intent(Intent.ACTION_SENDTO).apply { data = Uri.parse("mailto:") }
            Intent(Intent.ACTION_SEND).apply {
                selector = selectorIntent
                putExtra(Intent.EXTRA_EMAIL, arrayOf("support@mail.example"))
                putExtra(Intent.EXTRA_SUBJECT, requireContext().getString(R.string.support_email_subject))
            }.also {
                // The chooser makes the user pick an app each time instead of using a saved
                // default.
                startActivity(Intent.createChooser(it, getString(R.string.send_help_email)))
            }

    }


    private fun setListeners() {
        requireView().findViewById<ConstraintLayout>(R.id.myItemsLayout).setOnClickListener {
            Navigation.findNavController(it).navigate(MyAccountFragmentDirections.actionMyAccountFragmentToMyItemsFragment())
        }
        requireView().findViewById<ConstraintLayout>(R.id.logoutLayout).setOnClickListener {
            showConfirmationLogoutDialog()
        }
        requireView().findViewById<ConstraintLayout>(R.id.myProfileLayout).setOnClickListener {
            Navigation.findNavController(it).navigate(MyAccountFragmentDirections.actionMyAccountFragmentToMyProfileFragment())
        }
        requireView().findViewById<ConstraintLayout>(R.id.privacyLayout).setOnClickListener {
            Navigation.findNavController(it).navigate(MyAccountFragmentDirections.actionMyAccountFragmentToPrivacyFragment())
        }
        requireView().findViewById<ConstraintLayout>(R.id.helpLayout).setOnClickListener {
            sendEmail()
        }
    }

    /**
     * Must run after viewModel is assigned. Observers bound to viewLifecycleOwner are removed when
     * the view is destroyed.
     */
    fun observeViewModel() {
        viewModel.isProcessing.observe(viewLifecycleOwner, androidx.lifecycle.Observer {
            if (it) {
                showSpinner()
            } else {
                hideSpinner()
            }
        })

        viewModel.generalError.observe(viewLifecycleOwner, Observer {
            if (it) {
                showInfoDialog(requireContext(), getString(R.string.general_error))
                // Resetting to false stops the dialog from showing again when LiveData replays its
                // last value to a new observer after view recreation.
                viewModel.generalError.value = false
            }
        })

        viewModel.networkError.observe(viewLifecycleOwner, Observer {
            if (it) {
                showInfoDialog(requireContext(), getString(R.string.network_error))
                viewModel.networkError.value = false
            }
        })

        viewModel.logoutSucceeded.observe(viewLifecycleOwner, Observer {
            if (it) {
                // The dialog is shown before navigating to the splash screen, using the current
                // context.
                showInfoDialog(requireContext(), getString(R.string.logout_succeeded))
                viewModel.logoutSucceeded.value = false
                NavHostFragment.findNavController(this)
                    .navigate(MyAccountFragmentDirections.actionMyAccountFragmentToSplashScreenFragment())
            }
        })
    }

    private fun showConfirmationLogoutDialog() {
        val builder = AlertDialog.Builder(requireContext())
        // Only the positive button calls logout, passing the activity's googleSignInClient; the
        // negative button just dismisses the dialog.
        builder.setMessage(getString(R.string.confirmation_logout_dialog))
            .setPositiveButton(R.string.yes,
                DialogInterface.OnClickListener { dialog, id ->
                    viewModel.logout((activity as MainActivity).googleSignInClient)
                })
            .setNegativeButton(R.string.no,
                DialogInterface.OnClickListener { dialog, id ->
                })
        builder.create().show()
    }
}

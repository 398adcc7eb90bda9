/*
 * Shows the user's profile and lets them rename themselves. After the layout is inflated,
 * onActivityCreated shows the activity's nav view and takes a MyProfileViewModel, then wires
 * listeners and observers. setListeners and observeViewModel both read viewModel, so it must be
 * assigned first. The view model's user fills the username and email fields. The save button shows
 * only while the typed name differs from the stored one, and pressing it sends the text to
 * updateUser. Processing and error LiveData drive a spinner, and an info dialog followed by a pop
 * back.
 */
package com.pelverel.nativegiftsapp.views.fragments

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView

import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.Navigation
import androidx.navigation.fragment.NavHostFragment

import com.pelverel.nativegiftsapp.R
import com.pelverel.nativegiftsapp.StorageManager
import com.pelverel.nativegiftsapp.viewmodels.MyProfileViewModel
import com.pelverel.nativegiftsapp.views.showInfoDialog
import com.pelverel.nativegiftsapp.views.activities.MainActivity

class MyProfileFragment : Fragment() {

	private lateinit var viewModel: MyProfileViewModel

	override fun onCreateView(
		inflater: LayoutInflater, container: ViewGroup?,
		savedInstanceState: Bundle?
	): View? {
		return inflater.inflate(R.layout.fragment_my_profile, container, false)
	}

	override fun onActivityCreated(savedInstanceState: Bundle?) {
		super.onActivityCreated(savedInstanceState)
		setupActivity()
		// Scoped to the activity rather than the fragment, so the same instance and its loaded
		// user outlive this fragment's view.
		viewModel = ViewModelProvider(requireActivity()).get(MyProfileViewModel::class.java)
		setListeners()
		observeViewModel()
		// hide "change pwd" section if login type is Google
		requireView().findViewById<TextView>(R.id.passwordSectionTitleTextView).visibility = if (StorageManager.getLoginType(requireContext()) == "GOOGLE") View.GONE else View.VISIBLE
		// The title and the section both follow the stored login type. For "GOOGLE" both are GONE,
		// and for any other value both are VISIBLE.
		requireView().findViewById<ConstraintLayout>(R.id.passwordSectionView).visibility = if (StorageManager.getLoginType(requireContext()) != "GOOGLE") View.VISIBLE else View.GONE
	}

	private fun setupActivity() {
		(activity as MainActivity).showNavView()
	}

	private fun setListeners() {
		requireView().findViewById<AppCompatEditText>(R.id.usernameEditText).addTextChangedListener(object: TextWatcher {
			override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
			override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
			override fun afterTextChanged(s: Editable) {
				// Nothing changes until a user is loaded. With username "bob", typing "bob" hides
				// save and "bobby" shows it. A null username compares as empty text.
				viewModel.user.value?.let { user ->
					if (s.toString() == user.username ?: "") {
						requireView().findViewById<Button>(R.id.saveButton).visibility = View.GONE
					} else {
						requireView().findViewById<Button>(R.id.saveButton).visibility = View.VISIBLE
					}
				}
			}
		})
		requireView().findViewById<TextView>(R.id.changePasswordButton).setOnClickListener {
			Navigation.findNavController(it).navigate(MyProfileFragmentDirections.actionMyProfileFragmentToChangePasswordFragment())
		}
		requireView().findViewById<Button>(R.id.saveButton).setOnClickListener {
			viewModel.updateUser(requireView().findViewById<AppCompatEditText>(R.id.usernameEditText).text.toString())
		}
		requireView().findViewById<Toolbar>(R.id.toolbar).setNavigationOnClickListener {
			Navigation.findNavController(requireView()).popBackStack()
		}
	}

	fun observeViewModel() {

		// The spinner covers the form while the view model reports work in progress.
		viewModel.isProcessing.observe(viewLifecycleOwner, { processing ->
			if (processing) {
				showSpinner()
			} else {
				hideSpinner()
			}
		})

		viewModel.networkError.observe(viewLifecycleOwner, { error ->
			if (error) {

				showInfoDialog(requireContext(), getString(R.string.network_error))
				// Clearing the flag makes the dialog and pop happen once per error. Otherwise the
				// observer would fire again when a new view observes the still-true value.
				viewModel.networkError.value = false
				NavHostFragment.findNavController(this).popBackStack()
			}
		})

		viewModel.generalError.observe(viewLifecycleOwner, { error ->
			if (error) {

				showInfoDialog(requireContext(), getString(R.string.general_error))
				viewModel.generalError.value = false
				NavHostFragment.findNavController(this).popBackStack()
			}
		})

		// A null field leaves its text unchanged. Setting the username text also runs the watcher
		// above, which hides save because the text now matches the user.
		viewModel.user.observe(viewLifecycleOwner, { user ->
			user.username?.let {
				requireView().findViewById<AppCompatEditText>(R.id.usernameEditText).setText(it)
			}
			user.email?.let {
				requireView().findViewById<AppCompatEditText>(R.id.emailEditText).setText(it)
			}
		})
	}

	private fun showSpinner() {
		requireView().findViewById<ConstraintLayout>(R.id.spinnerLayout).visibility = View.VISIBLE
		// swallow clicks so the views below the spinner can't be touched
		requireView().findViewById<ConstraintLayout>(R.id.spinnerLayout).setOnClickListener {
		}
	}

	private fun hideSpinner() {
		requireView().findViewById<ConstraintLayout>(R.id.spinnerLayout).visibility = View.GONE
	}
}

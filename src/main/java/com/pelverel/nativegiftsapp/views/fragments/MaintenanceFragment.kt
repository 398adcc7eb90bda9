/*
 * Shows a maintenance screen inside MainActivity with its navigation view hidden, where the only
 * action closes the app's activity. Listeners are set in onActivityCreated, after the layout from
 * onCreateView exists.
 */
package com.pelverel.nativegiftsapp.views.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import com.pelverel.nativegiftsapp.R
import com.pelverel.nativegiftsapp.viewmodels.MaintenanceViewModel
import com.pelverel.nativegiftsapp.views.activities.MainActivity

class MaintenanceFragment : Fragment() {

    private lateinit var viewModel: MaintenanceViewModel

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_maintenance, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Scoped to this fragment, unlike the activity-scoped login view model, so it is discarded
        // along with the fragment.
        viewModel = ViewModelProvider(this).get(MaintenanceViewModel::class.java)
        setupActivity()
        // This runs after onViewCreated, so requireView() returns the inflated layout here.
        setListeners()
    }

    private fun setListeners() {
        requireView().apply {
            findViewById<Button>(R.id.tryLaterButton).setOnClickListener {
                // Finishing the host closes this screen together with everything else MainActivity
                // holds.
                requireActivity().finish()
            }
        }
    }

    private fun setupActivity() {
        (activity as MainActivity).hideNavView()
    }
}

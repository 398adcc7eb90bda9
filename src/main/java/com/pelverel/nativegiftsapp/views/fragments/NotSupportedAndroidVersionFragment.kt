/*
 * Shows the screen for an Android version the app no longer supports. It hides MainActivity's
 * bottom navigation, so the fragment works only when MainActivity hosts it, and its close button
 * finishes the activity.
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
import com.pelverel.nativegiftsapp.viewmodels.NotSupportedAndroidVersionViewModel
import com.pelverel.nativegiftsapp.views.activities.MainActivity

class NotSupportedAndroidVersionFragment : Fragment() {

    private lateinit var viewModel: NotSupportedAndroidVersionViewModel

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_not_supported_android_version, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        viewModel = ViewModelProvider(this).get(NotSupportedAndroidVersionViewModel::class.java)
        (activity as MainActivity).hideNavView()
        requireView().findViewById<Button>(R.id.closeButton).setOnClickListener {
            // Finishing the host activity leaves the app; ConfigsTest checks this through
            // isFinishing.
            requireActivity().finish()
        }
    }
}

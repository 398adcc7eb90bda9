/*
 * Shows the terms of use in a WebView once the host activity exists, after hiding MainActivity's
 * navigation view.
 */
package com.pelverel.nativegiftsapp.views.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import com.pelverel.nativegiftsapp.R
import com.pelverel.nativegiftsapp.viewmodels.TermsOfUseViewModel
import com.pelverel.nativegiftsapp.views.activities.MainActivity

class TermsOfUseFragment : Fragment() {

    private lateinit var viewModel: TermsOfUseViewModel

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_terms_of_use, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        viewModel = ViewModelProvider(this).get(TermsOfUseViewModel::class.java)

        (activity as? MainActivity)?.hideNavView()

        // Loads a fixed remote page each time this callback runs.
        requireView().findViewById<WebView>(R.id.webview).loadUrl("https://www.iubenda.com/termini-e-condizioni/YOUR_POLICY_ID")
    }

}

/*
 * Shows the privacy policy page in a WebView loaded from a fixed web address, and hides the host
 * activity's navigation view while this screen is displayed.
 */
package com.pelverel.nativegiftsapp.views.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView

import androidx.fragment.app.Fragment

import com.pelverel.nativegiftsapp.R
import com.pelverel.nativegiftsapp.viewmodels.PrivacyPolicyViewModel
import com.pelverel.nativegiftsapp.views.activities.MainActivity

class PrivacyPolicyFragment : Fragment() {

    private lateinit var viewModel: PrivacyPolicyViewModel

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_privacy_policy, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        viewModel = androidx.lifecycle.ViewModelProvider(this)
            .get(PrivacyPolicyViewModel::class.java)

        (activity as? MainActivity)?.hideNavView()

        // The page loads into the in-layout WebView rather than an external browser, since no
        // client or intent is involved.
        requireView().findViewById<WebView>(R.id.webview).loadUrl("https://www.iubenda.com/privacy-policy/00000000")
    }

}

/*
 * Decides the first screen at start-up. onActivityCreated hides the navigation view and calls
 * clearAllViewModel on MainActivity. It then creates the explore, saved-items and chat view models
 * in the activity store and routes based on the user read from StorageManager. Every path leaves
 * the splash through a navigation action found from the mainLayout view.
 */
package com.pelverel.nativegiftsapp.views.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.Navigation
import com.pelverel.nativegiftsapp.R
import com.pelverel.nativegiftsapp.StorageManager
import com.pelverel.nativegiftsapp.viewmodels.ChatConversationsViewModel
import com.pelverel.nativegiftsapp.viewmodels.ExploreViewModel
import com.pelverel.nativegiftsapp.viewmodels.SavedItemsViewModel
import com.pelverel.nativegiftsapp.viewmodels.SplashScreenViewModel
import com.pelverel.nativegiftsapp.views.activities.MainActivity

class SplashScreenFragment : Fragment() {

    private lateinit var viewModel: SplashScreenViewModel

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_splash_screen, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        setupActivity()
        // Runs before navigating, so the activity-scoped view models exist by the time the next
        // fragment asks for them.
        preloadViewModels()

        viewModel = ViewModelProvider(requireActivity()).get(SplashScreenViewModel::class.java)
        // There are three cases. No stored user goes to explore. A stored user whose username is
        // null, empty or only spaces, such as "  ", goes to username and photo choice. Any other
        // stored user goes to explore.
        if (StorageManager.getUser(requireContext()) != null) {
            if (StorageManager.getUser(requireContext())!!.username.isNullOrBlank()) {
                Navigation.findNavController(requireView().findViewById<ConstraintLayout>(R.id.mainLayout)).navigate(SplashScreenFragmentDirections.actionSplashScreenFragmentToChoseUsernameAndPhotoFragment())
            } else {
                Navigation.findNavController(requireView().findViewById<ConstraintLayout>(R.id.mainLayout)).navigate(SplashScreenFragmentDirections.actionSplashScreenFragmentToExploreFragment())
            }
        } else {
            Navigation.findNavController(requireView().findViewById<ConstraintLayout>(R.id.mainLayout)).navigate(SplashScreenFragmentDirections.actionSplashScreenFragmentToExploreFragment())
        }
    }

    private fun setupActivity() {
        (activity as MainActivity).hideNavView()
    }

    private fun preloadViewModels() {
        (requireActivity() as MainActivity).clearAllViewModel()
        // The returned instances are discarded; these get calls are made only so the view models
        // are created in the activity's store.
        ViewModelProvider(requireActivity()).get(ExploreViewModel::class.java)
        ViewModelProvider(requireActivity()).get(SavedItemsViewModel::class.java)
        ViewModelProvider(requireActivity()).get(ChatConversationsViewModel::class.java)
    }



}

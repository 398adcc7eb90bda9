package com.pelverel.nativegiftsapp.views.fragments

import android.content.DialogInterface
import android.view.View

import androidx.navigation.NavOptions
import androidx.navigation.Navigation

import com.pelverel.nativegiftsapp.R

/**
 * The Login button of the item page's login-required dialogs. The clicked view is used to find the
 * NavController.
 */
internal class ItemFragmentLoginListener(private val view: View) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
        Navigation.findNavController(view).navigate(
            R.id.loginFragment,
            null,
            NavOptions.Builder()
                .setEnterAnim(R.anim.enter_anim)
                .setExitAnim(R.anim.exit_anim)
                .setPopEnterAnim(R.anim.pop_enter_anim)
                .setPopExitAnim(R.anim.pop_exit_anim)
                .build()
        )
    }
}

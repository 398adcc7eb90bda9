package com.pelverel.nativegiftsapp.views.fragments

import android.view.View

import androidx.appcompat.app.AlertDialog

import com.pelverel.nativegiftsapp.R

/**
 * The item page's like button: a signed-in user likes or unlikes, anyone else is asked to log in.
 */
internal class ItemFragmentLikeClickListener(private val fragment: ItemFragment) : View.OnClickListener {
    override fun onClick(v: View) {
        if (fragment.auth.currentUser != null) {
            if (fragment.item.isLiked!!) {
                fragment.deleteLike()
            } else {
                fragment.addLike()
            }
        } else {
            AlertDialog.Builder(fragment.requireContext())
                .setMessage(R.string.login_required_to_save_items)
                .setNegativeButton(R.string.cancel, CancelDialogListener)
                .setPositiveButton(R.string.dialog_login_button, ItemFragmentLoginListener(v))
                .create()
                .show()
        }
    }
}

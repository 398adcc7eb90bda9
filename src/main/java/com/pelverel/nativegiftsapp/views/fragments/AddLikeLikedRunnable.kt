/*
 * Switches the item screen's like button to its liked look, the filled favorite icon tinted with
 * is_liked_red, reaching the view through the task's fragment.
 */
package com.pelverel.nativegiftsapp.views.fragments

import androidx.core.content.ContextCompat

import com.pelverel.nativegiftsapp.R

import kotlinx.android.synthetic.main.fragment_item.view.*

internal class AddLikeLikedRunnable(private val task: LikeTask) : Runnable {
    override fun run() {
        task.fragment.requireView().likeImageButton.setImageResource(R.drawable.is_favorite_icon)
        task.fragment.requireView().likeImageButton.setColorFilter(
            ContextCompat.getColor(
                task.fragment.requireContext(),
                R.color.is_liked_red
            )
        )
    }
}

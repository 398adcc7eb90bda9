/*
 * Sets the like button back to its not-liked look, the outline favorite icon with a grey tint, on
 * the fragment held by the given task.
 */
package com.pelverel.nativegiftsapp.views.fragments

import android.graphics.Color

import com.pelverel.nativegiftsapp.R

import kotlinx.android.synthetic.main.fragment_item.view.*

internal class AddLikeUnlikedAgainRunnable(private val task: LikeTask) : Runnable {
    override fun run() {
        task.fragment.requireView().likeImageButton.setImageResource(R.drawable.is_not_favorite_icon)
        task.fragment.requireView().likeImageButton.setColorFilter(
            Color.parseColor("#666666")
        )
    }
}

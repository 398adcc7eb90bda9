/*
 * Shows the not-liked look on the like button (outline icon, grey tint); requireView throws if the
 * task's fragment has no view when this runs.
 */
package com.pelverel.nativegiftsapp.views.fragments

import android.graphics.Color

import com.pelverel.nativegiftsapp.R

import kotlinx.android.synthetic.main.fragment_item.view.*

internal class AddLikeUnlikedRunnable(private val task: LikeTask): Runnable {
    override fun run() {
        task.fragment.requireView().likeImageButton.setImageResource(R.drawable.is_not_favorite_icon)
        task.fragment.requireView().likeImageButton.setColorFilter(
            Color.parseColor("#666666")
        )
    }
}

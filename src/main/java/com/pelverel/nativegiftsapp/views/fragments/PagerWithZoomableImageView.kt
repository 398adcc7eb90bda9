/*
 * Shows a full-screen dialog that pages through image URLs, one ZoomableImageViewFragment per
 * page, starting at a chosen index. newInstance stores the list and index in the arguments. The
 * getters at the bottom read them back when onCreateDialog builds the pager, the tab strip and an
 * AppCompatDialog. Page changes are reported to the optional listener.
 */
package com.pelverel.nativegiftsapp.views.fragments

import android.app.Dialog
import android.os.Bundle
import android.view.View

import androidx.appcompat.app.AppCompatDialog
import androidx.core.os.bundleOf
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.viewpager2.adapter.FragmentStateAdapter
import androidx.viewpager2.widget.ViewPager2

import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator
import com.pelverel.nativegiftsapp.R
import com.pelverel.nativegiftsapp.views.miscellaneous.PagerWithZoomableImageViewListener

class PagerWithZoomableImageView : DialogFragment() {

	var listener : PagerWithZoomableImageViewListener? = null

	override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
		val dialogView = layoutInflater.inflate(R.layout.fragment_pager_with_zoomable_image_view, null, false)
		val pager = dialogView.findViewById<ViewPager2>(R.id.fullscreenPager)
		val tabLayout = dialogView.findViewById<TabLayout>(R.id.fullscreenTabLayout)
		// Keeps up to six built pages on each side of the current one, so swiping nearby doesn't
		// recreate image fragments.
		pager.offscreenPageLimit = 6
		// Without a URL list in the arguments this throws, so the dialog can't be created without
		// one.
		pager.adapter = imagesURL?.let { PagerAdapter(requireActivity(), pager, it) } ?: throw NullPointerException()
		// The empty callback gives the tabs no text, so they only mark one position per page.
		TabLayoutMediator(tabLayout, pager) { _ , _ ->
		}.attach()
		// Jumps without animation. A missing index falls back to 0.
		pager.setCurrentItem(initialPageIndex ?: 0, false)
		pager.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback(){
			override fun onPageSelected(position: Int) {
				listener?.onPageChanged(position)
			}
		})
		// A single image hides the tab strip. A null list never gets here because of the throw
		// above.
		tabLayout.visibility = if (imagesURL?.size == 1) View.GONE else View.VISIBLE
		return AppCompatDialog(requireContext(), R.style.Dialog_NoStatusBar).apply { setContentView(dialogView) }
	}

	override fun onStart() {
		super.onStart()
		val window = dialog?.window
		window?.setWindowAnimations(R.style.dialog_animation_fade)
	}

	class PagerAdapter(fa: FragmentActivity, val pager: ViewPager2, val urls: ArrayList<String>) : FragmentStateAdapter(fa) {

		override fun getItemCount(): Int = urls.size

		override fun createFragment(position: Int): Fragment {
			val zoomableImageFragment = ZoomableImageViewFragment.newInstance(urls, position)
			// Each created page adds its own callback. Selecting any page therefore resets the
			// scale of every page fragment created so far.
			pager.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback(){
				override fun onPageSelected(position: Int) {
					zoomableImageFragment.resetScale()
				}
			})
			return zoomableImageFragment
		}
	}

	companion object {
		fun newInstance(imagesURL: ArrayList<String>?, initialPageIndex: Int?) : PagerWithZoomableImageView {
			val fragment = PagerWithZoomableImageView()
			// In the arguments, so a dialog that the system builds again has them too
			fragment.arguments = bundleOf("imagesURL" to imagesURL, "initialPageIndex" to initialPageIndex)
			return fragment
		}
	}

	val imagesURL: ArrayList<String>? get() = arguments?.getStringArrayList("imagesURL")
	/**
	 * getInt gives 0 when the key is absent, so this is null only when there are no arguments.
	 */
	val initialPageIndex: Int? get() = arguments?.getInt("initialPageIndex")
}

package com.pelverel.nativegiftsapp.views.adapters

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.viewpager2.adapter.FragmentStateAdapter
import androidx.viewpager2.widget.ViewPager2
import com.pelverel.nativegiftsapp.views.fragments.ImageViewFragment

// Adapter used in order to preview images in a fullscreen viewpager

class ImageViewFragmentAdapter(fa: FragmentActivity, val pager:ViewPager2, val urls:ArrayList<String>): FragmentStateAdapter(fa){

    // Create a Fragment for each image
    override fun getItemCount(): Int {
        return urls.size
    }

    override fun createFragment(position: Int): Fragment {
        // Every page receives the full URL list plus its own position, and setPager is called
        // before the fragment is handed back.
        val fragment = ImageViewFragment.newInstance(urls,position)
        fragment.setPager(pager)
        return fragment
    }

}

/*
 * Shows one photo of an item with Glide, picked by index from the list of URLs kept in its
 * arguments. A tap opens PagerWithZoomableImageView over the same URLs at the pager's current
 * page. That fragment reports page changes back through onPageChanged, which moves the pager given
 * to setPager to the same page.
 */
package com.pelverel.nativegiftsapp.views.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.viewpager2.widget.ViewPager2
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.pelverel.nativegiftsapp.R
import com.pelverel.nativegiftsapp.views.miscellaneous.PagerWithZoomableImageViewListener

// A page of an item's photo pager: a tap opens the photos full screen, and paging there moves this
// pager along.
class ImageViewFragment : Fragment(), PagerWithZoomableImageViewListener {

    /**
     * Both getters read the arguments again on every access. getInt yields 0 for a missing key, so
     * indexImageURL is null only when there are no arguments at all.
     */
    private val imagesURL: ArrayList<String>? get() = arguments?.getStringArrayList("imagesURL")
    private val indexImageURL: Int? get() = arguments?.getInt("indexImageURL")
    /**
     * It is a plain field set from outside, not kept in the arguments, so it stays null until
     * setPager is called and is lost when the fragment is recreated.
     */
    private var pager: ViewPager2? = null

    companion object {

        /**
         * As in ZoomableImageViewFragment, values are kept in the arguments.
         */
        fun newInstance(imagesURL: ArrayList<String>, indexImageURL: Int): ImageViewFragment {
            val fragment = ImageViewFragment()
            fragment.arguments = bundleOf("imagesURL" to imagesURL, "indexImageURL" to indexImageURL)
            return fragment
        }
    }

    fun setPager(pager: ViewPager2) {
        this.pager = pager
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_image_view, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        val imageView = requireView().findViewById<ImageView>(R.id.imageView)
        // DATA keeps the downloaded source data in the disk cache rather than the resized result.
        Glide.with(this)
            .load(imagesURL!![indexImageURL!!])
            .placeholder(R.drawable.image_loading_placeholder)
            .diskCacheStrategy(DiskCacheStrategy.DATA)
            .into(imageView)
        imageView.setOnClickListener {
            // The pager's current page is used when there is one; with no pager, the fragment
            // falls back to its own index from the arguments.
            val fullscreen = PagerWithZoomableImageView.newInstance(imagesURL, pager?.currentItem ?: indexImageURL)
            fullscreen.listener = this
            fullscreen.show(parentFragmentManager, null)
        }
    }

    override fun onPageChanged(newPage: Int) {
        // With false the pager jumps to the page without the scroll animation, following the
        // full-screen view behind it.
        pager?.setCurrentItem(newPage, false)
    }
}

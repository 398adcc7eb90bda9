/*
 * Shows the image at a given index of a URL list in a zoomable PhotoView. newInstance stores the
 * list and index in the arguments, the getters read them back on each access, and
 * onActivityCreated loads the chosen URL with Glide. resetScale lets a caller return the view to
 * its unzoomed size.
 */
package com.pelverel.nativegiftsapp.views.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.github.chrisbanes.photoview.PhotoView
import com.pelverel.nativegiftsapp.R

class ZoomableImageViewFragment : Fragment() {

    /**
     * Computed on each access rather than stored, and null when the fragment has no arguments.
     */
    private val imagesURL: ArrayList<String>? get() = arguments?.getStringArrayList("imagesURL")
    /**
     * getInt gives 0 when the key is missing but arguments exist, so only absent arguments yield
     * null.
     */
    private val indexImageURL: Int? get() = arguments?.getInt("indexImageURL")


    companion object {


        /**
         * Values are kept in the arguments, so an instance that the system builds again has them
         * too. indexImageURL must be a valid index into imagesURL.
         */
        fun newInstance(imagesURL: ArrayList<String>, indexImageURL: Int): ZoomableImageViewFragment {
            val fragment = ZoomableImageViewFragment()
            fragment.arguments = bundleOf("imagesURL" to imagesURL, "indexImageURL" to indexImageURL)
            return fragment
        }
    }

    fun resetScale() {
        // Animates the zoom back to scale 1. It needs the view to exist, so calling it before
        // onCreateView or after the view is destroyed throws.
        requireView().findViewById<PhotoView>(R.id.imageView).setScale(1.0F, true)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_zoomable_image_view, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // The !! operators throw if the arguments are absent. For example, a list of three URLs
        // with index 2 loads the third one. DATA caches the downloaded original on disk, and the
        // cross-fade lasts 100 ms.
        Glide.with(this)
                .load(imagesURL!![indexImageURL!!])
                .diskCacheStrategy(DiskCacheStrategy.DATA)
                .transition(DrawableTransitionOptions.withCrossFade(100))
                .into(requireView().findViewById<PhotoView>(R.id.imageView))

    }
}

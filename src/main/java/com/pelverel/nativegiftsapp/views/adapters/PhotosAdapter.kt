/*
 * Supplies one grid cell per URL in photosURL by inflating layout_photo_gridview for each
 * position. The item count follows the list size. Each holder keeps a reference to its inflated
 * view.
 */
package com.pelverel.nativegiftsapp.views.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.pelverel.nativegiftsapp.R

class PhotosAdapter(
    private val photosURL: ArrayList<String>,
    private val context: Context
) : RecyclerView.Adapter<PhotosAdapter.PhotoViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PhotoViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(
            R.layout.layout_photo_gridview, parent, false
        )
        return PhotoViewHolder(view)
    }

    override fun getItemCount(): Int {
        return photosURL.size
    }

    override fun onBindViewHolder(holder: PhotoViewHolder, position: Int) {
        val photoURL = photosURL[position]
    }

    override fun getItemId(position: Int): Long {
        return 0L
    }

    class PhotoViewHolder(var view: View) : RecyclerView.ViewHolder(view)
}

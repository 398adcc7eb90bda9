/*
 * Shows the user's items that are still under review as RecyclerView rows, and a tap on a row
 * opens that item's details screen by its id. The adapter keeps no copy of the list: replaceItems
 * empties and refills the same ArrayList that was passed to the constructor. onBindViewHolder
 * fills each row with the title, the city followed by a time from getTimeString, and the first
 * image.
 */
package com.pelverel.nativegiftsapp.views.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.navigation.Navigation
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.pelverel.nativegiftsapp.R
import com.pelverel.nativegiftsapp.models.app_models.ItemToReview
import com.pelverel.nativegiftsapp.os.getFirstThreeMonthLetter
import com.pelverel.nativegiftsapp.os.isToday
import com.pelverel.nativegiftsapp.os.isYesterday
import com.pelverel.nativegiftsapp.views.fragments.MyItemsPagerFragmentDirections
import kotlinx.android.synthetic.main.layout_my_item.view.*
import java.text.SimpleDateFormat
import java.util.Date

class MyItemsToReviewListAdapter(
    private val itemsToReviewList: ArrayList<ItemToReview>,
    private val context: Context
) : RecyclerView.Adapter<MyItemsToReviewListAdapter.ItemViewHolder>() {

    /**
     * Because the list is cleared before the new items are added, passing the adapter's own list
     * instance here leaves it empty.
     */
    fun replaceItems(newSourceList: ArrayList<ItemToReview>) {
        itemsToReviewList.clear()
        itemsToReviewList.addAll(newSourceList)
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ItemViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(
            R.layout.layout_my_item, parent, false
        )
        return ItemViewHolder(view)
    }

    override fun getItemCount(): Int {
        return itemsToReviewList.size
    }

    /**
     * The result takes one of three forms. Today and yesterday put HH:mm into a string resource.
     * Any other date becomes day, a three-letter month and time: 5 March 14:30 gives "05", then
     * getFirstThreeMonthLetter(context, 3), then "14:30". SimpleDateFormat uses the default locale
     * and time zone.
     */
    fun getTimeString(date: Date): String {
        if (date.isToday()) {
            return context.getString(
                R.string.today_time_string_format,
                SimpleDateFormat("HH:mm").format(date)
            )
        } else if (date.isYesterday()) {
            return context.getString(
                R.string.yesterday_time_string_format,
                SimpleDateFormat("HH:mm").format(date)
            )
        } else {
            return SimpleDateFormat("dd").format(date) + " " +
                    getFirstThreeMonthLetter(context, SimpleDateFormat("MM").format(date).toInt()) +
                    " " + SimpleDateFormat("HH:mm").format(date)
        }
    }

    override fun onBindViewHolder(holder: ItemViewHolder, position: Int) {
        val itemToReview = itemsToReviewList[position]
        // The listener captures this position's item, so each bind replaces the listener left on a
        // recycled view.
        holder.view.setOnClickListener {
            val directions =
                MyItemsPagerFragmentDirections.actionMyItemsFragmentToMyItemToReviewDetailsFragment(
                    itemToReview.id
                )
            Navigation.findNavController(it).navigate(directions)
        }
        holder.view.titleTextView.text = itemToReview.title
        // Both visibilities are set on every bind, so a recycled view always shows the
        // under-review badge and hides the published one.
        holder.view.underReviewTextView.visibility = View.VISIBLE
        holder.view.itemPublishedTextView.visibility = View.GONE
        holder.view.locationAndTimeTextView.text = (itemToReview.city.name + " - "
                + getTimeString(itemToReview.createdAt))
        // images must be non-null and non-empty, or the !! or the [0] throws. A failed load shows
        // the placeholder, and DATA caches the fetched source data on disk.
        Glide.with(holder.view).load(itemToReview.images!![0])
            .error(R.drawable.image_loading_placeholder)
            .diskCacheStrategy(DiskCacheStrategy.DATA).into(holder.view.itemImageView)
    }

    class ItemViewHolder(var view: View) : RecyclerView.ViewHolder(view)
}

/*
 * Lists the user's own items as cards, each with its title, its city and a relative posting time,
 * a published label and its first image. replaceItems swaps the list contents in place and redraws
 * all rows. onBindViewHolder fills one card per position and sets a tap to navigate to that item's
 * details by id through the Navigation component. Images load through Glide and fall back to a
 * placeholder drawable when the load fails.
 */
package com.pelverel.nativegiftsapp.views.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.navigation.Navigation
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.pelverel.nativegiftsapp.R
import com.pelverel.nativegiftsapp.models.app_models.Item
import com.pelverel.nativegiftsapp.os.getFirstThreeMonthLetter
import com.pelverel.nativegiftsapp.os.isToday
import com.pelverel.nativegiftsapp.os.isYesterday
import com.pelverel.nativegiftsapp.views.fragments.MyItemsPagerFragmentDirections
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Date

class MyItemsListAdapter(private val itemsList: ArrayList<Item>, private val context: Context) :
    RecyclerView.Adapter<MyItemsListAdapter.ItemViewHolder>() {

    /**
     * Changes the list passed to the constructor, so the caller's instance also holds the new
     * contents, and then every row is rebound.
     */
    fun replaceItems(newSourceList: ArrayList<Item>) {
        itemsList.clear()
        itemsList.addAll(newSourceList)
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ItemViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        val view = inflater.inflate(R.layout.layout_my_item, parent, false)
        return ItemViewHolder(view)
    }

    override fun getItemCount(): Int {
        return itemsList.size
    }

    /**
     * Builds a relative label for an item's creation time. Today and yesterday put the HH:mm time
     * into format string resources. Older dates become the day, then getFirstThreeMonthLetter
     * given the 1-based month number ("03" parsed to 3), then the time.
     */
    fun getTimeString(date: Date): String =
        when {
            date.isToday() ->
                context.getString(R.string.today_time_string_format,
                    SimpleDateFormat("HH:mm").format(date))
            date.isYesterday() ->
                context.getString(R.string.yesterday_time_string_format,
                    SimpleDateFormat("HH:mm").format(date))
            else ->
                    SimpleDateFormat("dd").format(date) + " " +
                            context.getFirstThreeMonthLetter(Integer.parseInt(SimpleDateFormat("MM").format(date))) + " " +
                            SimpleDateFormat("HH:mm").format(date)
        }

    override fun onBindViewHolder(holder: ItemViewHolder, position: Int) {
        val item: Item = itemsList[position]

        // The click listener captures the item from this binding, so a recycled view navigates to
        // the item it now shows, passing item.id to the details destination.
        holder.view.setOnClickListener {
            val action =
                MyItemsPagerFragmentDirections.actionMyItemsFragmentToMyItemDeatilsFragment(item.id)
            Navigation.findNavController(it).navigate(action)
        }

        holder.view.findViewById<TextView>(R.id.titleTextView).text = item.title
        holder.view.findViewById<TextView>(R.id.locationAndTimeTextView).text = item.city.name + " - " + getTimeString(item.createdAt)

        // Visibility is set on every bind, which hides the under-review label and shows the
        // published one for all items.
        holder.view.findViewById<TextView>(R.id.underReviewTextView).visibility = View.GONE
        holder.view.findViewById<TextView>(R.id.itemPublishedTextView).visibility = View.VISIBLE

        // Requires images to be non-null and non-empty, and only the first image is loaded.
        // DiskCacheStrategy.DATA caches the fetched source data on disk, and a failed load shows
        // image_loading_placeholder.
        Glide.with(holder.view)
            .load(item.images!![0])
            .error(R.drawable.image_loading_placeholder)
            .diskCacheStrategy(DiskCacheStrategy.DATA)
            .into(holder.view.findViewById<ImageView>(R.id.itemImageView))
    }


    class ItemViewHolder(var view: View) : RecyclerView.ViewHolder(view)
}

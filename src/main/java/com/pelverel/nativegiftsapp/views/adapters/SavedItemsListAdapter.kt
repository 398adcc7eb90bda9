/*
 * Shows the user's saved items in a RecyclerView, binding each row's title, city and time, like
 * button and first image, and opening the item details screen with the item serialized to JSON
 * when a row is tapped. Tapping the like button calls addLike or deleteLike, which flip the item's
 * flag at once, copy the change onto the matching item in the explore list, and update the button
 * on the main thread. They then send the request with a refreshed Firebase token. If anything
 * fails, they restore the flag and button and post a network or general error flag on the saved
 * items view model.
 */
package com.pelverel.nativegiftsapp.views.adapters

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.lifecycle.viewModelScope
import androidx.navigation.Navigation
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import com.google.android.gms.tasks.Tasks
import com.google.firebase.FirebaseNetworkException
import com.google.firebase.auth.FirebaseAuth
import com.google.gson.Gson
import com.pelverel.nativegiftsapp.R
import com.pelverel.nativegiftsapp.models.api.APIService
import com.pelverel.nativegiftsapp.models.app_models.Item
import com.pelverel.nativegiftsapp.os.getFirstThreeMonthLetter
import com.pelverel.nativegiftsapp.os.isToday
import com.pelverel.nativegiftsapp.os.isYesterday
import com.pelverel.nativegiftsapp.viewmodels.ExploreViewModel
import com.pelverel.nativegiftsapp.viewmodels.SavedItemsViewModel
import com.pelverel.nativegiftsapp.views.fragments.SavedItemsFragmentDirections
import com.pelverel.nativegiftsapp.views.showInfoDialog
import java.text.SimpleDateFormat
import java.util.Date
import java.util.concurrent.ExecutionException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * The adapter keeps the list it is given rather than a copy, so replaceItems also clears and
 * refills the caller's list.
 */
class SavedItemsListAdapter(private val itemsList: ArrayList<Item>, private val context: Context, private val savedItemsViewModel: SavedItemsViewModel, private val exploreItemsViewModel: ExploreViewModel) : RecyclerView.Adapter<SavedItemsListAdapter.ItemViewHolder>() {

    private val auth: FirebaseAuth = FirebaseAuth.getInstance()
    private val api = APIService()
    /**
     * Posts button updates from the IO coroutines of addLike and deleteLike back to the main
     * thread, since views may only be touched there.
     */
    private val handler = Handler(Looper.getMainLooper())

    init {
        // With stable ids, RecyclerView matches rows across notifyDataSetChanged by getItemId, so
        // each item id must be unique within the list.
        setHasStableIds(true)
    }

    /**
     * Clear runs before addAll, so passing itemsList itself leaves the list empty.
     */
    fun replaceItems(newSourceList: ArrayList<Item>){
        itemsList.clear()
        itemsList.addAll(newSourceList)
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ItemViewHolder {
        val layoutInflater = LayoutInflater.from(parent.context)
        val itemView = layoutInflater.inflate(R.layout.layout_item, parent,false)
        return ItemViewHolder(itemView)
    }

    override fun getItemId(position: Int): Long {
        return itemsList[position].id.toLong()
    }

    override fun getItemCount(): Int {
        return itemsList.size
    }

    private fun addLike(item: Item, holder: ItemViewHolder){
        // Runs in the saved items view model's scope on the IO dispatcher, so the blocking token
        // wait below stays off the main thread and the request is not tied to this row's binding.
        savedItemsViewModel.viewModelScope.launch(Dispatchers.IO) {
            try {
                // The flag is set before the request, so the row shows the new state at once and
                // the catch blocks put it back on failure.
                item.isLiked = true
                // If the explore list has no value yet, this throws, and the general catch below
                // reverts the like and reports a general error.
                val itemsListFromExplore = exploreItemsViewModel.items.value!!
                // The explore list can hold entries that are not Item, so only Item entries with
                // the same id match, and only the first match is updated.
                val explorerViewTargetItemList = itemsListFromExplore.filter { it is Item && it.id == item.id }
                if(explorerViewTargetItemList.isNotEmpty()) (explorerViewTargetItemList[0] as Item).isLiked=true
                // Posting the same list object again makes explore observers see the changed flag
                // even though the list itself did not change.
                exploreItemsViewModel.items.postValue(itemsListFromExplore)
                handler.post {
                    holder.view.findViewById<ImageButton>(R.id.likeImageButton).setImageResource(R.drawable.is_favorite_icon)
                    holder.view.findViewById<ImageButton>(R.id.likeImageButton).setColorFilter(ContextCompat.getColor(context, R.color.is_liked_red))
                }

                // getIdToken(true) forces a token refresh, and Tasks.await blocks until it
                // completes, wrapping any task failure in an ExecutionException whose cause is the
                // original error.
                val firebaseToken = Tasks.await(auth.currentUser!!.getIdToken(true)).token!!
                api.postItemLike(firebaseToken, item.id)

            } catch (e: ExecutionException) {
                item.isLiked = false
                handler.post {
                    holder.view.findViewById<ImageButton>(R.id.likeImageButton).setImageResource(R.drawable.is_not_favorite_icon)
                    holder.view.findViewById<ImageButton>(R.id.likeImageButton).setColorFilter(Color.parseColor("#666666"))
                }

                // A failed token refresh caused by connectivity sets the network flag, and every
                // other task failure sets the general flag.
                if(e.cause is FirebaseNetworkException){
                    savedItemsViewModel.networkError.postValue(true)
                }else{
                    savedItemsViewModel.generalError.postValue(true)
                }

            } catch (e: Exception) {
                item.isLiked = false
                handler.post {
                    holder.view.findViewById<ImageButton>(R.id.likeImageButton).setImageResource(R.drawable.is_not_favorite_icon)
                    holder.view.findViewById<ImageButton>(R.id.likeImageButton).setColorFilter(Color.parseColor("#666666"))
                }
                savedItemsViewModel.generalError.postValue(true)
            }

        }
    }

    /**
     * Mirrors addLike with the values swapped: the flag becomes false first, and the red liked
     * state is restored if the token or request fails.
     */
    private fun deleteLike(item: Item, holder: ItemViewHolder){
        savedItemsViewModel.viewModelScope.launch(Dispatchers.IO) {
            try {
                item.isLiked = false
                val itemsListFromExplore = exploreItemsViewModel.items.value!!
                val explorerViewTargetItemList = itemsListFromExplore.filter { it is Item && it.id == item.id }
                if(explorerViewTargetItemList.isNotEmpty()) (explorerViewTargetItemList[0] as Item).isLiked=false
                exploreItemsViewModel.items.postValue(itemsListFromExplore)
                handler.post {
                    holder.view.findViewById<ImageButton>(R.id.likeImageButton).setImageResource(R.drawable.is_not_favorite_icon)
                    holder.view.findViewById<ImageButton>(R.id.likeImageButton).setColorFilter(Color.parseColor("#666666"))
                }

                val firebaseToken = Tasks.await(auth.currentUser!!.getIdToken(true)).token!!
                api.deleteItemLike(firebaseToken, item.id)

            } catch (e: ExecutionException) {
                item.isLiked = true
                handler.post {
                    holder.view.findViewById<ImageButton>(R.id.likeImageButton).setImageResource(R.drawable.is_favorite_icon)
                    holder.view.findViewById<ImageButton>(R.id.likeImageButton).setColorFilter(ContextCompat.getColor(context, R.color.is_liked_red))
                }

                if(e.cause is FirebaseNetworkException){
                    savedItemsViewModel.networkError.postValue(true)
                }else{
                    savedItemsViewModel.generalError.postValue(true)
                }

            } catch (e: Exception) {
                item.isLiked = true
                handler.post {
                    holder.view.findViewById<ImageButton>(R.id.likeImageButton).setImageResource(R.drawable.is_favorite_icon)
                    holder.view.findViewById<ImageButton>(R.id.likeImageButton).setColorFilter(ContextCompat.getColor(context, R.color.is_liked_red))
                }
                savedItemsViewModel.generalError.postValue(true)
            }

        }
    }

    /**
     * Uses the default locale and time zone. For example, today at 09:05 fills the today format
     * with "09:05", and 3 March at 14:30 in another year gives "03", the text
     * getFirstThreeMonthLetter returns for month 3, and "14:30".
     */
    fun getTimeString(date: Date):String{
        return if(date.isToday()){
            context.getString(R.string.today_time_string_format, SimpleDateFormat("HH:mm").format(date))
        }else if(date.isYesterday()){
            context.getString(R.string.yesterday_time_string_format, SimpleDateFormat("HH:mm").format(date))
        }else {
            // The month is formatted as a two-digit string and toInt turns "03" into 3 for the
            // month lookup.
            val day = SimpleDateFormat("dd").format(date)
            val month = SimpleDateFormat("MM").format(date)
            return "$day ${getFirstThreeMonthLetter(context, month.toInt())} ${SimpleDateFormat("HH:mm").format(date)}"
        }
    }

    override fun onBindViewHolder(holder: ItemViewHolder, position: Int) {
        val item = itemsList[position]

        holder.view.setOnClickListener{
            // show item details fragment
            val action = SavedItemsFragmentDirections.actionSavedItemsFragmentToItemFragment()
            // The whole item, including its like flag at tap time, is passed as a JSON string
            // navigation argument.
            action.itemJSON = Gson().toJson(item) // send this item as json
            Navigation.findNavController(it).navigate(action)
        }

        holder.view.findViewById<TextView>(R.id.titleTextView).text = item.title
        holder.view.findViewById<TextView>(R.id.locationAndTimeTextView).text = "${item.city.name} - ${getTimeString(item.createdAt)}"

        // The icon and tint both follow isLiked: a liked item gets the red tint from resources,
        // and an unliked item gets grey.
        holder.view.findViewById<ImageButton>(R.id.likeImageButton).setImageResource(if(item.isLiked!!) R.drawable.is_favorite_icon else R.drawable.is_not_favorite_icon)
        holder.view.findViewById<ImageButton>(R.id.likeImageButton).setColorFilter(if(item.isLiked!!) ContextCompat.getColor(context, R.color.is_liked_red) else Color.parseColor("#666666"))

        holder.view.findViewById<ImageButton>(R.id.likeImageButton).setOnClickListener{
            // Ignores taps while the like state is unknown, so no request is sent.
            if(item.isLiked == null) return@setOnClickListener

            // Signed-out users get a login prompt instead of a request, since both requests need
            // the current user's token.
            if(auth.currentUser!=null){
                if(item.isLiked!!){
                    deleteLike(item, holder)
                }else{
                    addLike(item, holder)
                }
            }else{
                showInfoDialog(context = context, message = context.getString(R.string.login_required_to_save_items))
            }
        }

        // Only the first image is loaded, so images must be non-null and non-empty. DATA caches
        // the original source bytes on disk. The load of the item that the row showed before is
        // cancelled, so it can't end on this one.
        Glide.with(holder.view).clear(holder.imageTarget)
        holder.imageTarget = Glide.with(holder.view)
            .load(item.images!![0])
            .error(R.drawable.image_loading_placeholder)
            .diskCacheStrategy(DiskCacheStrategy.DATA)
            .into(object : CustomTarget<Drawable>() {
                // Glide calls these callbacks on the main thread, so the image view is set
                // directly without the handler.
                override fun onResourceReady(resource: Drawable, transition: Transition<in Drawable>?) {
                    holder.view.findViewById<ImageView>(R.id.itemImageView).setImageDrawable(resource)
                }
                // Drops the drawable from the view when Glide releases it, so the view never shows
                // a bitmap that Glide has reused.
                override fun onLoadCleared(placeholder: Drawable?) {
                    holder.view.findViewById<ImageView>(R.id.itemImageView).setImageDrawable(null)
                }
                override fun onLoadFailed(errorDrawable: Drawable?) {
                    holder.view.findViewById<ImageView>(R.id.itemImageView).setImageDrawable(errorDrawable)
                }
                override fun onLoadStarted(placeholder: Drawable?) {
                    // Blanks the image while the new load runs, so the row does not show the
                    // previous item's photo in the meantime.
                    holder.view.findViewById<ImageView>(R.id.itemImageView).setImageDrawable(null)
                }
            })
    }

    /**
     * The view is the inflated item layout, and its children are looked up by id on each bind.
     */
    class ItemViewHolder(var view: View) : RecyclerView.ViewHolder(view) {
        // The load of the photo of the item bound last
        var imageTarget: CustomTarget<Drawable>? = null
    }
}

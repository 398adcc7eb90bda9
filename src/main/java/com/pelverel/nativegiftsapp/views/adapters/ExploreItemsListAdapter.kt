/*
 * Shows a mixed RecyclerView list in which each entry's runtime class picks its row: Item rows,
 * AdSlot rows, and a load-more spinner row for anything else. replaceItems diffs the old and new
 * lists with ItemsDiffCallback, refills the shared list and dispatches the changes. Item rows show
 * the title, city, time and first photo, plus a like button whose taps run addLike or deleteLike
 * in the ExploreViewModel's scope. The UI and saved items change at once and are restored if the
 * token fetch or the request throws, with errors reported through the view model's networkError
 * and generalError. Ad rows inflate a native ad layout into their container and register it for
 * clicks.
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
import android.widget.LinearLayout

import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.lifecycle.viewModelScope
import androidx.navigation.NavOptions
import androidx.navigation.Navigation
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import com.facebook.ads.AdOptionsView
import com.facebook.ads.NativeAd
import com.google.android.gms.tasks.Tasks
import com.google.firebase.FirebaseNetworkException
import com.google.firebase.auth.FirebaseAuth
import com.google.gson.Gson
import com.pelverel.nativegiftsapp.R
import com.pelverel.nativegiftsapp.models.api.APIService
import com.pelverel.nativegiftsapp.models.app_models.AdSlot
import com.pelverel.nativegiftsapp.models.app_models.Item
import com.pelverel.nativegiftsapp.models.app_models.SpinnerMoreItems
import com.pelverel.nativegiftsapp.os.GlideApp
import com.pelverel.nativegiftsapp.os.getFirstThreeMonthLetter
import com.pelverel.nativegiftsapp.os.isToday
import com.pelverel.nativegiftsapp.os.isYesterday
import com.pelverel.nativegiftsapp.viewmodels.ExploreViewModel
import com.pelverel.nativegiftsapp.viewmodels.SavedItemsViewModel
import com.pelverel.nativegiftsapp.views.activities.MainActivity
import com.pelverel.nativegiftsapp.views.fragments.ExploreFragmentDirections

import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Date
import java.util.concurrent.ExecutionException

import kotlinx.android.synthetic.main.layout_ad.view.*
import kotlinx.android.synthetic.main.layout_item.view.*
import kotlinx.android.synthetic.main.native_ad_layout.view.*
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * sourceList is the list the adapter reads and the one replaceItems clears and refills. A caller
 * that passes its own list therefore sees that list change too.
 */
class ExploreItemsListAdapter(
    private val sourceList: ArrayList<Any>,
    private val activity: MainActivity,
    val context: Context,
    val exploreViewModel: ExploreViewModel,
    val savedViewModel: SavedItemsViewModel
) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * These values are returned by getItemViewType and matched in onCreateViewHolder, so the two
     * must stay in step.
     */
    private var ITEM_VIEW_TYPE: Int = 0
    private val AD_VIEW_TYPE: Int = 1
    private val SPINNER_VIEW_TYPE: Int = 2

    val auth = FirebaseAuth.getInstance()
    private val api = APIService()
    /**
     * The like coroutines run on Dispatchers.IO, but views may only be touched on the main thread,
     * so every button change is posted through this handler.
     */
    val handler = Handler(Looper.getMainLooper())

    /**
     * Only inflateAd uses this inflater; onCreateViewHolder builds its own from the parent's
     * context.
     */
    val inflater = LayoutInflater.from(context)

    init {
        // With stable ids, RecyclerView ties a row to getItemId rather than to its position, so
        // each entry needs an id that stays the same across updates.
        setHasStableIds(true)
    }


    /**
     * calculateDiff runs synchronously on the calling thread against the old contents.
     * dispatchUpdatesTo comes after the refill, so the notified positions match what getItemCount
     * and onBindViewHolder then read.
     */
    fun replaceItems(newSourceList: ArrayList<Any>) {
        val diff = DiffUtil.calculateDiff(ItemsDiffCallback(sourceList, newSourceList))
        sourceList.clear()
        sourceList.addAll(newSourceList)
        diff.dispatchUpdatesTo(this)
    }

    /**
     * For example, a list of [Item, Item, AdSlot, SpinnerMoreItems] gives the types 0, 0, 1, 2.
     * Any class other than Item or AdSlot falls to the spinner row.
     */
    override fun getItemViewType(position: Int): Int =
        when (sourceList[position]) {
            is Item -> ITEM_VIEW_TYPE
            is AdSlot -> AD_VIEW_TYPE
            else -> SPINNER_VIEW_TYPE
        }

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): RecyclerView.ViewHolder {

        val inflater = LayoutInflater.from(parent.context)
        return when (viewType) {
            ITEM_VIEW_TYPE -> {
                val view = inflater.inflate(R.layout.layout_item, parent, false)
                ItemViewHolder(view)
            }
            AD_VIEW_TYPE -> {
                val view = inflater.inflate(R.layout.layout_ad, parent, false)
                AdViewHolder(view)
            }
            else -> {
                val view = inflater.inflate(R.layout.layout_load_more_items, parent, false)
                SpinnerViewHolder(view)
            }
        }
    }


    /**
     * Item ids are converted from their own type to Long, while AdSlot and SpinnerMoreItems ids
     * are used as they are. An entry of any other class gets 0.
     */
    override fun getItemId(position: Int): Long {
        return when (val any = sourceList[position]) {
            is Item -> {
                any.id.toLong()
            }
            is AdSlot -> {
                any.id
            }
            is SpinnerMoreItems -> {
                any.id
            }
            else -> {
                0
            }
        }
    }

    override fun getItemCount(): Int {
        return sourceList.size
    }

    /**
     * imageTarget keeps the Glide target of the last bind, so the next bind can cancel that load
     * before starting its own.
     */
    class ItemViewHolder(var view: View) : RecyclerView.ViewHolder(view) {
        // The load of the photo of the item bound last
        var imageTarget: CustomTarget<Drawable>? = null
    }
    class SpinnerViewHolder(var view: View) : RecyclerView.ViewHolder(view)
    class AdViewHolder(var view: View) : RecyclerView.ViewHolder(view)

    /**
     * The coroutine runs in viewModelScope, so it is cancelled with the view model. The like is
     * shown first, then a fresh ID token is awaited, the item is saved and the like is posted. If
     * any step throws, isLiked, the icon and the saved items are restored and an error flag is
     * posted.
     */
    fun addLike(item: Item, holder: ItemViewHolder) {

        exploreViewModel.viewModelScope.launch(Dispatchers.IO) {
            try {
                // The UI is updated first and reverted if the request fails
                item.isLiked = true
                handler.post {
                    holder.view.likeImageButton.setImageResource(R.drawable.is_favorite_icon)
                    holder.view.likeImageButton.setColorFilter(
                        ContextCompat.getColor(
                            context,
                            R.color.is_liked_red
                        )
                    )
                }
                // getIdToken(true) forces a token refresh. Tasks.await blocks the thread and
                // refuses to run on the main thread, which is why the work is on IO. A failed task
                // surfaces here as an ExecutionException.
                val token = Tasks.await(auth.currentUser!!.getIdToken(true)).token!!
                // The item is saved before the request is sent, so both catch blocks must remove
                // it again.
                savedViewModel.addSavedItem(item)
                api.postItemLike(token, item.id)
            } catch (e: ExecutionException) {
                item.isLiked = false
                handler.post {
                    holder.view.likeImageButton.setImageResource(R.drawable.is_not_favorite_icon)
                    holder.view.likeImageButton.setColorFilter(Color.parseColor("#666666"))
                }
                savedViewModel.removeSavedItem(item)

                // The task's own failure is the cause of the ExecutionException. Only a
                // FirebaseNetworkException is reported as a network error; every other cause is
                // reported as a general error.
                if (e.cause is FirebaseNetworkException) {
                    exploreViewModel.networkError.postValue(true)
                } else {
                    exploreViewModel.generalError.postValue(true)
                }

            } catch (e: Exception) {
                item.isLiked = false
                handler.post {
                    holder.view.likeImageButton.setImageResource(R.drawable.is_not_favorite_icon)
                    holder.view.likeImageButton.setColorFilter(Color.parseColor("#666666"))
                }
                savedViewModel.removeSavedItem(item)
                exploreViewModel.generalError.postValue(true)

            }
        }
    }

    /**
     * This mirrors addLike, but the item is removed from the saved items before the token is
     * fetched. The catch blocks therefore re-add it and set the red icon back.
     */
    fun deleteLike(item: Item, holder: ItemViewHolder) {


        exploreViewModel.viewModelScope.launch(Dispatchers.IO) {
            try {
                item.isLiked = false

                handler.post {
                    holder.view.likeImageButton.setImageResource(R.drawable.is_not_favorite_icon)
                    holder.view.likeImageButton.setColorFilter(Color.parseColor("#666666"))
                }
                savedViewModel.removeSavedItem(item)
                val token = Tasks.await(auth.currentUser!!.getIdToken(true)).token!!
                api.deleteItemLike(token, item.id)
            } catch (e: ExecutionException) {
                item.isLiked = true

                handler.post {
                    holder.view.likeImageButton.setImageResource(R.drawable.is_favorite_icon)
                    holder.view.likeImageButton.setColorFilter(
                        ContextCompat.getColor(
                            context,
                            R.color.is_liked_red
                        )
                    )
                }
                savedViewModel.addSavedItem(item)

                if (e.cause is FirebaseNetworkException) {
                    exploreViewModel.networkError.postValue(true)
                } else {
                    exploreViewModel.generalError.postValue(true)
                }
            } catch (e: Exception) {
                item.isLiked = true

                handler.post {
                    holder.view.likeImageButton.setImageResource(R.drawable.is_favorite_icon)
                    holder.view.likeImageButton.setColorFilter(
                        ContextCompat.getColor(
                            context,
                            R.color.is_liked_red
                        )
                    )
                }
                savedViewModel.addSavedItem(item)
                exploreViewModel.generalError.postValue(true)
            }
        }
    }

    /**
     * A date from today at 14:05 gives the today format filled with "14:05". For a date on 3 March
     * at 09:30 outside today and yesterday, the result is "03", the abbreviation that
     * getFirstThreeMonthLetter returns for month 3, and "09:30", joined by spaces.
     */
    fun getTimeString(date: Date): String {
        return if (date.isToday()) {
            context.getString(
                R.string.today_time_string_format,
                SimpleDateFormat("HH:mm").format(date)
            )
        } else if (date.isYesterday()) {
            context.getString(
                R.string.yesterday_time_string_format,
                SimpleDateFormat("HH:mm").format(date)
            )
        } else {
            // "MM" yields "01" to "12", and toInt turns it into 1 to 12 for the month lookup.
            SimpleDateFormat("dd").format(date) + " " + context.getFirstThreeMonthLetter(SimpleDateFormat("MM").format(date).toInt()) + " " + SimpleDateFormat("HH:mm").format(date)
        }
    }

    /**
     * Spinner rows have nothing to bind, so only item and ad holders are handled.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is ItemViewHolder) {
            val item = sourceList[position] as Item

            // The item goes to the detail screen as a Gson JSON string in the navigation argument,
            // so it must be serialisable by Gson.
            holder.view.setOnClickListener {
                Navigation.findNavController(it).navigate(
                    ExploreFragmentDirections.actionExploreFragmentToItemFragment().setItemJSON(
                        Gson().toJson(item)
                    )
                )
            }

            holder.view.titleTextView.text = item.title
            holder.view.locationAndTimeTextView.text = item.city.name + " - " + getTimeString(item.createdAt)

            // isLiked must be non-null when a row is bound, since !! throws otherwise. The tap
            // handler below ignores taps while it is null instead.
            holder.view.likeImageButton.setImageResource(if (item.isLiked!!) R.drawable.is_favorite_icon else R.drawable.is_not_favorite_icon)
            holder.view.likeImageButton.setColorFilter(
                if (item.isLiked!!) ContextCompat.getColor(
                    context,
                    R.color.is_liked_red
                ) else Color.parseColor(
                    "#666666"
                )
            )

            // isLiked is read when the button is tapped, not when the row is bound. So once
            // addLike has set it to true, the next tap runs deleteLike.
            holder.view.likeImageButton.setOnClickListener {

                val isLiked = item.isLiked ?: return@setOnClickListener
                if (auth.currentUser != null) {

                    if (isLiked) {
                        deleteLike(item, holder)
                    } else {
                        addLike(item, holder)
                    }
                } else {
                    // Without a signed-in user, no like is sent. The dialog offers to open
                    // loginFragment, found through the tapped button's nav controller.
                    AlertDialog.Builder(context).run {
                        setMessage(R.string.login_required_to_save_items)
                        setNegativeButton(R.string.cancel) { _, _ -> }
                        setPositiveButton(R.string.dialog_login_button) { _, _ ->
                            Navigation.findNavController(it).navigate(
                                R.id.loginFragment,
                                null,
                                NavOptions.Builder()
                                    .setEnterAnim(R.anim.enter_anim)
                                    .setExitAnim(R.anim.exit_anim)
                                    .setPopEnterAnim(R.anim.pop_enter_anim)
                                    .setPopExitAnim(R.anim.pop_exit_anim)
                                    .build()
                            )
                        }
                        create().show()
                    }
                }
            }

            // Only the first image is loaded, so images must be non-null and non-empty. The load of
            // the item that the row showed before is cancelled, so it can't end on this one.
            GlideApp.with(holder.view).clear(holder.imageTarget)
            // DiskCacheStrategy.DATA caches only the downloaded source data on disk. The
            // no-argument CustomTarget asks Glide for the image at its original size.
            holder.imageTarget = GlideApp.with(holder.view)
                .load(item.images!![0])
                .error(R.drawable.image_loading_placeholder)
                .diskCacheStrategy(DiskCacheStrategy.DATA)
                .into(object : CustomTarget<Drawable>() {
                    // The old image is removed as soon as a load starts, so a recycled row never
                    // shows the previous item's photo while this one loads.
                    override fun onLoadStarted(placeholder: Drawable?) {
                        holder.view.itemImageView.setImageDrawable(null)
                    }

                    // Glide may reuse the drawable after a clear, so the view must stop holding it
                    // here.
                    override fun onLoadCleared(placeholder: Drawable?) {
                        holder.view.itemImageView.setImageDrawable(null)
                    }

                    override fun onResourceReady(
                        resource: Drawable,
                        transition: Transition<in Drawable>?
                    ) {
                        holder.view.itemImageView.setImageDrawable(resource)
                    }

                    // errorDrawable is the image_loading_placeholder set through error() above.
                    override fun onLoadFailed(errorDrawable: Drawable?) {
                        // If failed, show error image
                        holder.view.itemImageView.setImageDrawable(errorDrawable)
                    }
                })
        } else if (holder is AdViewHolder) {
            // The cast holds because getItemViewType returns AD_VIEW_TYPE only for AdSlot entries.
            val adSlot = sourceList[position] as AdSlot
            // An ad is only bound while it is loaded and not invalidated. Otherwise the container
            // is emptied, so a recycled row shows nothing of the ad that it showed before.
            if (adSlot.nativeAd != null && !adSlot.nativeAd!!.isAdInvalidated && adSlot.nativeAd!!.isAdLoaded) {
                inflateAd(adSlot.nativeAd!!, holder.view)

            } else holder.view.native_ad_container.removeAllViews()
        }
    }

    private fun inflateAd(nativeAd: NativeAd, view: View) {
        // The holder may be rebound to another ad. Removing the old views and unregistering first
        // keeps the earlier registration from lingering on this layout; the view's tag holds the ad
        // registered last.
        view.native_ad_container.removeAllViews()
        (view.tag as NativeAd?)?.unregisterView()
        view.tag = nativeAd
        val adView = inflater.inflate(
            R.layout.native_ad_layout,
            view.native_ad_container,
            false
        ) as LinearLayout
        view.native_ad_container.addView(adView)

        // A new AdOptionsView is built for each ad. The choices container is emptied first, so it
        // holds only the current ad's options.
        val adOptionsView = AdOptionsView(context, nativeAd, view.native_ad_container)
        adView.ad_choices_container.removeAllViews()
        adView.ad_choices_container.addView(adOptionsView, 0)

        adView.native_ad_title.text = nativeAd.advertiserName
        adView.native_ad_body.text = nativeAd.adBodyText
        adView.native_ad_social_context.text = nativeAd.adSocialContext
        // INVISIBLE rather than GONE keeps the button's space, so the layout stays the same
        // whether or not an ad has a call to action.
        adView.native_ad_call_to_action.visibility =
            if (nativeAd.hasCallToAction()) View.VISIBLE else View.INVISIBLE
        adView.native_ad_call_to_action.text = nativeAd.adCallToAction
        adView.native_ad_sponsored_label.text = nativeAd.sponsoredTranslation

        // Create a list of clickable views
        val clickableViews: MutableList<View> = ArrayList()
        // Only the title and the call-to-action button respond to clicks. The media and icon views
        // are passed to the ad on their own.
        clickableViews.add(adView.native_ad_title)
        clickableViews.add(adView.native_ad_call_to_action)

        // Register the Title and CTA button to listen for clicks.
        nativeAd.registerViewForInteraction(
            adView,
            adView.native_ad_media,
            adView.native_ad_icon,
            clickableViews
        )
    }
}

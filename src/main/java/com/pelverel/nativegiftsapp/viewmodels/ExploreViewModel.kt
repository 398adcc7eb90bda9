/*
 * Loads the explore feed from the backend one page at a time and exposes it as LiveData, with
 * native ads mixed in between items. fetchFromBackend starts over from the first page, and
 * fetchMoreFromBackend appends the next page, using the createdAt of the last item received as the
 * cursor. Each fetch runs on the IO dispatcher and first joins the fetch launched before it, so
 * requests run one at a time in the order they were asked for. A filter change saves the filter
 * and starts a first-page fetch. Failures set either networkError or generalError.
 */
package com.pelverel.nativegiftsapp.viewmodels

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.facebook.ads.AdError
import com.facebook.ads.NativeAd
import com.facebook.ads.NativeAdBase
import com.facebook.ads.NativeAdsManager
import com.google.android.gms.tasks.Tasks
import com.google.firebase.FirebaseNetworkException
import com.google.firebase.auth.FirebaseAuth
import com.pelverel.nativegiftsapp.StorageManager
import com.pelverel.nativegiftsapp.models.api.APIService
import com.pelverel.nativegiftsapp.models.app_models.AdSlot
import com.pelverel.nativegiftsapp.models.app_models.Item
import com.pelverel.nativegiftsapp.models.app_models.SpinnerMoreItems
import java.net.SocketTimeoutException
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Random
import java.util.TimeZone
import java.util.concurrent.ExecutionException
import kotlin.math.abs
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ExploreViewModel(application: Application) : AndroidViewModel(application), NativeAdsManager.Listener {

    private val auth = FirebaseAuth.getInstance()
    private val api = APIService()
    /**
     * Becomes false once a page comes back empty or the first page fails. fetchMoreFromBackend
     * then does nothing until a first-page fetch sets it back to true.
     */
    private var moreItemsAvailable = true
    /**
     * Set while a request is in flight and cleared on both success and failure. A fetch that finds
     * it set returns without sending a request.
     */
    private var isFetching = false
    // The last fetch started, of the first page or the next; each fetch waits for the one before.
    private var fetchJob: Job? = null

    /**
     * Paging cursor: the createdAt of the last item received, sent as a UTC ISO string. Null means
     * the next request asks for the first page.
     */
    private var lastDate: Date? = null
    /**
     * One shared instance is used as the loading row, so that remove(spinnerMoreItems) finds the
     * same object that add put in the list.
     */
    val spinnerMoreItems = SpinnerMoreItems()

    val items = MutableLiveData<ArrayList<Any>>()
    val networkError = MutableLiveData<Boolean>()
    val generalError = MutableLiveData<Boolean>()
    val filter = MutableLiveData(StorageManager.getExploreFilter(application))
    val showOrangeSpinner = MutableLiveData<Boolean>()

    /**
     * Countdown of items left before the next ad slot. It carries over from page to page and is
     * redrawn only when a first page is fetched or an ad is placed.
     */
    var remainingItemsUntilAdSlot = -1
    var ANDROID_EXPLORE_ITEMS_MIN_ITEMS_BEFORE_NATIVE_FACEBOOK_ADS = 6
    var ANDROID_EXPLORE_ITEMS_MAX_ITEMS_BEFORE_NATIVE_FACEBOOK_ADS = 12

    /**
     * The third argument is the number of ads requested from the manager. createListWithAdSlots
     * takes them one at a time with nextNativeAd.
     */
    var mNativeAdsManager: NativeAdsManager? =
        NativeAdsManager(application, "YOUR_PLACEMENT_ID", 10)

    init {
        mNativeAdsManager!!.loadAds(NativeAdBase.MediaCacheFlag.ALL)
        mNativeAdsManager!!.setListener(this)
        // observeForever calls the observer straight away, because filter already holds the stored
        // value. So the first page is fetched as soon as the view model is created, and again on
        // every later filter change.
        filter.observeForever {
            StorageManager.saveExploreFilter(application, filter.value)
            fetchFromBackend()
        }
    }

    fun areMoreItemsAvailable() = moreItemsAvailable
    fun isFetchingFromBackend() = isFetching

    fun fetchFromBackend() {
        val previousFetch = fetchJob
        fetchJob = viewModelScope.launch(Dispatchers.IO) {

            try {
                // A new filter waits for the fetch that runs, so it is loaded, not dropped
                previousFetch?.join()
                if (isFetching) {
                    return@launch
                }

                showOrangeSpinner.postValue(true)
                moreItemsAvailable = true
                lastDate = null
                // The ad countdown restarts together with the list, so the first ad lands 6 to 11
                // items into the new first page.
                remainingItemsUntilAdSlot = generateNumbersItemsBetweenAd()
                isFetching = true

                val token: String? = auth.currentUser?.let {
                    // The token is force-refreshed. Tasks.await blocks this IO thread and wraps a
                    // failure in ExecutionException, which the catch below checks. With no
                    // signed-in user, the token is null.
                    Tasks.await(it.getIdToken(true)).token!!
                }

                val cityId = filter.value!!.city?.id
                // A missing distance filter is sent as 0.
                val distance = filter.value!!.distanceFilter?.distance ?: 0
                // Always null here, because lastDate was cleared above, so the first page is
                // requested with no cursor.
                val date = lastDate?.let { dateToIsoString(it) }
                val currentSearch = filter.value!!.currentSearch

                val response = api.getItems(token, cityId, distance, date, currentSearch)
                val firstPageItems = response.payload!!
                // Set on the main thread before this fetch ends, so the fetch after it adds to this list
                withContext(Dispatchers.Main) { items.value = createListWithAdSlots(firstPageItems) }
                lastDate = if(firstPageItems.isNotEmpty()) firstPageItems.last().createdAt else null
                moreItemsAvailable = firstPageItems.isNotEmpty()
                isFetching = false
                showOrangeSpinner.postValue(false)

            } catch (e: Exception) {

                showOrangeSpinner.postValue(false)
                isFetching = false
                // lastDate was reset for the first page, so the list shown has no next page to ask
                moreItemsAvailable = false
                // A timeout, or a Firebase network failure wrapped by Tasks.await, counts as a
                // network error. Anything else counts as a general error.
                if (e is SocketTimeoutException || (e is ExecutionException && e.cause is FirebaseNetworkException)) {
                    networkError.postValue(true)
                } else {
                    generalError.postValue(true)
                }
            }

        }
    }

    fun fetchMoreFromBackend() {
        val previousFetch = fetchJob
        fetchJob = viewModelScope.launch(Dispatchers.IO) {

            try {
                previousFetch?.join()
                if (isFetching || !moreItemsAvailable) {
                    return@launch
                }

                isFetching = true
                // Appends the loading row to the shown list and reposts that same list instance.
                // The row comes out again both after a success and in the catch.
                items.value!!.add(spinnerMoreItems)
                items.postValue(items.value)

                val token: String? = auth.currentUser?.let {
                    Tasks.await(it.getIdToken(true)).token!!
                }

                val cityId = filter.value!!.city?.id
                val distance = filter.value!!.distanceFilter?.distance ?: 0
                // lastDate is set whenever the last page had items; an empty page or a failed first
                // page sets moreItemsAvailable to false, which returns above.
                val date = dateToIsoString(lastDate!!)
                val currentSearch = filter.value!!.currentSearch

                val response = api.getItems(token, cityId, distance, date, currentSearch)
                val moreItems = response.payload!!

                // An empty page ends paging and leaves lastDate on the last item it already had.
                if (moreItems.isEmpty()) {
                    moreItemsAvailable = false
                } else {
                    lastDate = moreItems.last().createdAt
                }

                items.value!!.remove(spinnerMoreItems)
                items.value!!.addAll(createListWithAdSlots(moreItems))
                items.postValue(items.value)
                isFetching = false

            } catch (e: Exception) {

                isFetching = false
                items.value!!.remove(spinnerMoreItems)
                items.postValue(items.value)

                if (e is SocketTimeoutException || (e is ExecutionException && e.cause is FirebaseNetworkException)) {
                    networkError.postValue(true)
                } else {
                    generalError.postValue(true)
                }
            }

        }
    }

    fun generateNumbersItemsBetweenAd(): Int {
        // nextInt(abs(max - min)) + min. With 12 and 6 this is nextInt(6) + 6, which gives a value
        // from 6 to 11, so the max bound is never drawn.
        return Random().nextInt(
            abs(
                ANDROID_EXPLORE_ITEMS_MAX_ITEMS_BEFORE_NATIVE_FACEBOOK_ADS
                        - ANDROID_EXPLORE_ITEMS_MIN_ITEMS_BEFORE_NATIVE_FACEBOOK_ADS
            ) ) + ANDROID_EXPLORE_ITEMS_MIN_ITEMS_BEFORE_NATIVE_FACEBOOK_ADS
    }

    // Inserts a native ad before an item whenever the countdown reaches zero and a valid ad is available
    fun createListWithAdSlots(inputList: ArrayList<Item>): ArrayList<Any> {
        val resultList = ArrayList<Any>()

        for (i in inputList.indices) {
            // When no valid ad is available at zero, the counter stays at zero, so the next item
            // tries again. Example: with a countdown of 2 and items A, B, C, item A leaves 1, item
            // B leaves 0, and item C gets an ad placed before it if one is available.
            if (remainingItemsUntilAdSlot == 0) {

                val nativeAd: NativeAd? = mNativeAdsManager!!.nextNativeAd()

                if (nativeAd != null && !nativeAd.isAdInvalidated) {
                    resultList.add(AdSlot(nativeAd = nativeAd))
                    resultList.add(inputList[i])
                    remainingItemsUntilAdSlot = generateNumbersItemsBetweenAd()
                } else {
                    resultList.add(inputList[i])
                }

            } else {
                resultList.add(inputList[i])
                remainingItemsUntilAdSlot--
            }
        }

        return resultList
    }

    private fun dateToIsoString(date: Date): String {
        // A new formatter is built on each call, so no SimpleDateFormat instance is shared between
        // the IO coroutines that call this. A Date at epoch 0 formats as 1970-01-01T00:00:00.000Z.
        val dateFormat: DateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
        dateFormat.timeZone = TimeZone.getTimeZone("UTC")
        return dateFormat.format(date)
    }

    /**
     * Ads are only pulled through nextNativeAd when a list is built. Load results and errors start
     * nothing here.
     */
    override fun onAdError(error: AdError) {}
    override fun onAdsLoaded() {}
}

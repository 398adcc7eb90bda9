// Stand-in for Facebook Audience Network (an ad service that can't be had here): it serves plain
// placeholder native ads, so the explore list's ad rows show.
package com.facebook.ads

import android.content.Context
import android.graphics.Color
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.util.AttributeSet

object AudienceNetworkAds {
    @JvmStatic
    fun initialize(context: Context) {}
}

class AdError(val errorCode: Int, val errorMessage: String)

open class NativeAdBase {
    enum class MediaCacheFlag { NONE, ALL }

    var isAdLoaded = false
        internal set
    val isAdInvalidated: Boolean get() = false
    val advertiserName: String get() = "Native Gifts"
    val adBodyText: String get() = "Your ad could be here."
    val adSocialContext: String get() = "Placeholder ad"
    val adCallToAction: String get() = "Learn more"
    val sponsoredTranslation: String get() = "Sponsored"

    fun hasCallToAction(): Boolean = true

    fun unregisterView() {}
}

class NativeAd : NativeAdBase() {
    /**
     * Only colours the two media views; the view and clickableViews are ignored, so unlike the
     * real SDK no clicks or impressions are tracked.
     */
    fun registerViewForInteraction(view: View, mediaView: MediaView, adIconView: MediaView, clickableViews: List<View>) {
        mediaView.setBackgroundColor(Color.rgb(255, 204, 128))
        adIconView.setBackgroundColor(Color.rgb(245, 124, 0))
    }
}

class NativeAdsManager(context: Context, placementId: String, private val numAdsRequested: Int) {
    interface Listener {
        fun onAdsLoaded()
        fun onAdError(error: AdError)
    }

    private val ads = ArrayList<NativeAd>()
    private var next = 0
    private var listener: Listener? = null

    fun loadAds(flag: NativeAdBase.MediaCacheFlag) {
        ads.clear()
        repeat(numAdsRequested) { ads.add(NativeAd().apply { isAdLoaded = true }) }
        // Ads are made and the listener called at once on the calling thread, whereas the real
        // manager loads them over the network and reports later.
        listener?.onAdsLoaded()
    }

    fun setListener(listener: Listener) {
        this.listener = listener
    }

    fun nextNativeAd(): NativeAd? = if (ads.isEmpty()) null else ads[next++ % ads.size]
}

class NativeAdLayout @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs)

class MediaView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs)

class AdOptionsView(context: Context, ad: NativeAdBase, layout: NativeAdLayout) : LinearLayout(context)

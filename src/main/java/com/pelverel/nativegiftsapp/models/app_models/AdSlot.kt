/*
 * Holds an id from randomId() and a mutable NativeAd that starts as null.
 */
package com.pelverel.nativegiftsapp.models.app_models

import com.facebook.ads.NativeAd
import com.pelverel.nativegiftsapp.os.randomId

data class AdSlot(
    val id: Long = randomId(),
    var nativeAd: NativeAd? = null
)

package com.pelverel.nativegiftsapp.os;

import com.bumptech.glide.annotation.GlideModule;
import com.bumptech.glide.module.AppGlideModule;

/**
 * Glide's annotation processor generates GlideApp, the app's Glide entry point, from this module.
 */
@GlideModule
public final class NativeGiftsGlideModule extends AppGlideModule {
}

/*
 * Callback contract through which a listener receives a new page index.
 */
package com.pelverel.nativegiftsapp.views.miscellaneous

interface PagerWithZoomableImageViewListener {
    fun onPageChanged(newPage: Int)
}

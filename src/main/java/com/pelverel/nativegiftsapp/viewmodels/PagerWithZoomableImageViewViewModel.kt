/*
 * Keeps the pager's current page index in LiveData across configuration changes.
 */
package com.pelverel.nativegiftsapp.viewmodels

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

class PagerWithZoomableImageViewViewModel : ViewModel() {
    val currentPage = MutableLiveData<Int>()
}

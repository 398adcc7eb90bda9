package com.pelverel.nativegiftsapp.viewmodels

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

import com.pelverel.nativegiftsapp.models.app_models.City
import com.pelverel.nativegiftsapp.models.app_models.DistanceFilter

/**
 * The filter being edited: city is set only by picking a suggestion, distanceFilter drives the
 * spinner.
 */
class FilterViewModel : ViewModel() {
    var city: City? = null
    val distanceFilter = MutableLiveData<DistanceFilter?>()
}

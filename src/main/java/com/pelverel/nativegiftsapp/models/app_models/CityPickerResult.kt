/*
 * Pairs a chosen City with the request code it was picked for.
 */
package com.pelverel.nativegiftsapp.models.app_models

data class CityPickerResult (
    val requestCode: Int,
    val city: City
)

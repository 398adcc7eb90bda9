/*
 * Groups a search string with an optional city and an optional distance filter, all reassignable.
 */
package com.pelverel.nativegiftsapp.models.app_models

data class ExploreFilter(var currentSearch: String, var city: City?, var distanceFilter: DistanceFilter?)

/*
 * Request body carrying a title, an optional description, a City and an optional Item to update.
 */
package com.pelverel.nativegiftsapp.models.api

import com.google.gson.annotations.SerializedName
import com.pelverel.nativegiftsapp.models.app_models.City
import com.pelverel.nativegiftsapp.models.app_models.Item

/**
 * Gson reads and writes itemToUpdate under the JSON key item_to_update instead of the property
 * name.
 */
data class PostItemToReviewBodyRequest(val title: String, val description: String?, val city: City, @SerializedName("item_to_update") val itemToUpdate: Item?)

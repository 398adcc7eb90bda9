/*
 * Request body carrying one non-null search_string field, with the name kept in snake case.
 */
package com.pelverel.nativegiftsapp.models.api

data class GetLikedItemsBodyRequest(
    val search_string: String
)

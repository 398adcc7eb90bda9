/*
 * JSON body for deleteAllConversationsAboutItem; Gson writes item_id under that exact name.
 */
package com.pelverel.nativegiftsapp.models.api

data class DeleteAllConversationsAboutItemRequest (
    var item_id:Int
)

package com.pelverel.nativegiftsapp.viewmodels

import android.content.Context
import android.graphics.Bitmap
import com.pelverel.nativegiftsapp.models.app_models.City
import com.pelverel.nativegiftsapp.models.app_models.Item

/**
 * Sends the changes to a published item for review, as a new item to review whose item_to_update
 * is the edited item, with the checks and flags of AddItemViewModel. The published item stays as
 * it is until the review approves the changes.
 */
class EditItemViewModel : AddItemViewModel() {

    fun saveItemChanges(context : Context, item : Item, images : ArrayList<Bitmap>?, title : String, city : City?, description : String) {
        addItem(context, images, title, city, description, item)
    }
}

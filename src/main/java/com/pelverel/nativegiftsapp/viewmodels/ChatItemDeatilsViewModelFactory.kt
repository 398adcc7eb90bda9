package com.pelverel.nativegiftsapp.viewmodels

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

/**
 * Builds ChatItemDeatilsViewModel with the id of the item to load, which the default factory can't
 * pass to its constructor.
 */
class ChatItemDeatilsViewModelFactory(private val itemId: Int) : ViewModelProvider.Factory {
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel?> create(modelClass: Class<T>): T {
        return ChatItemDeatilsViewModel(itemId) as T
    }
}

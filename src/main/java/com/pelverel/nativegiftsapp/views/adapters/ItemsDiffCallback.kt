/*
 * Lets DiffUtil compare two lists of any type. Items count as the same when equals holds, and
 * every matched pair is treated as unchanged.
 */
package com.pelverel.nativegiftsapp.views.adapters

import androidx.recyclerview.widget.DiffUtil

// Helper class for implementing DiffUtil

class ItemsDiffCallback(
    private val oldList: List<Any>,
    private val newList: List<Any>
) : DiffUtil.Callback() {

    override fun getOldListSize() = oldList.size

    override fun getNewListSize() = newList.size

    /**
     * Identity relies on equals, so two different objects that are equal count as the same item.
     */
    override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
        return oldList[oldItemPosition] == newList[newItemPosition]
    }

    override fun areContentsTheSame(
            oldPosition: Int, newPosition: Int
    ): Boolean {
        // Because this always returns true, matched items never trigger change notifications, and
        // the diff reports only insertions, removals and moves.
        return true
    }
}

package com.pelverel.nativegiftsapp.views.adapters

import android.content.Context
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

// LinearLayoutManager used to customize the extra layout space of the recycler view
class CustomLinearLayoutManager(val context: Context?): LinearLayoutManager(context) {



    override fun getExtraLayoutSpace(state: RecyclerView.State?): Int {
        super.getExtraLayoutSpace(state)
        // The super result is discarded; 1000 pixels of extra space are always laid out, so rows
        // beyond the screen are prepared early.
        return 1000
    }
}

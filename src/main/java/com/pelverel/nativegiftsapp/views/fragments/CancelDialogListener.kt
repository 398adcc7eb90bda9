package com.pelverel.nativegiftsapp.views.fragments

import android.content.DialogInterface

/**
 * Cancel only closes the dialog.
 */
internal object CancelDialogListener : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {}
}

package com.pelverel.nativegiftsapp.views

import android.content.Context
import android.content.DialogInterface
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.ScrollView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import com.pelverel.nativegiftsapp.R

// Dialog, keyboard and scroll helpers shared by the fragments and adapters. Each is called both as
// a plain function and as an extension; the extensions carry their own JVM names. Last, the
// fragments' handler.

fun showInfoDialog(context: Context, message: String) {
    AlertDialog.Builder(context)
        .setMessage(message)
        .setPositiveButton(R.string.ok) { _, _ -> }
        .create()
        .show()
}

@JvmName("showInfoDialogExtension")
fun Context.showInfoDialog(message: String) = showInfoDialog(this, message)

fun showConfirmationDialog(context: Context, message: String, onConfirm: (DialogInterface, Int) -> Unit) {
    AlertDialog.Builder(context)
        .setMessage(message)
        .setPositiveButton(R.string.yes, onConfirm)
        .setNegativeButton(R.string.no) { _, _ -> }
        .create()
        .show()
}

fun hideKeyboard(view: View, context: Context) {
    val inputMethodManager = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
    inputMethodManager.hideSoftInputFromWindow(view.windowToken, 0)
}

@JvmName("hideKeyboardExtension")
fun View.hideKeyboard(context: Context) = hideKeyboard(this, context)

fun showKeyboard(view: View, context: Context) {
    view.requestFocus()
    val inputMethodManager = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
    inputMethodManager.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT)
}

@JvmName("showKeyboardExtension")
fun View.showKeyboard(context: Context) = showKeyboard(this, context)

fun scrollToBottom(scrollView: ScrollView) {
    scrollView.post { scrollView.fullScroll(View.FOCUS_DOWN) }
}

@JvmName("scrollToBottomExtension")
fun ScrollView.scrollToBottom() = scrollToBottom(this)

fun scrollToView(scrollView: ScrollView, view: View) {
    scrollView.post { scrollView.smoothScrollTo(0, view.top) }
}

@JvmName("scrollToViewExtension")
fun ScrollView.scrollToView(view: View) = scrollToView(this, view)

/**
 * The main-looper handler that a fragment's background work posts its view changes to: each runs
 * only if the fragment still has its view by then, since they all touch it.
 */
fun viewHandler(fragment: Fragment) = object : Handler(Looper.getMainLooper()) {
    override fun dispatchMessage(msg: Message) {
        if (fragment.view != null) super.dispatchMessage(msg)
    }
}

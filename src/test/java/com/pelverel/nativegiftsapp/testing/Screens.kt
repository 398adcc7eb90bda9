package com.pelverel.nativegiftsapp.testing

import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.AutoCompleteTextView
import android.widget.ListPopupWindow
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.navigation.Navigation
import androidx.navigation.fragment.NavHostFragment
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.pelverel.nativegiftsapp.R
import com.pelverel.nativegiftsapp.views.activities.MainActivity
import org.robolectric.shadows.ShadowDialog

// Steps shared by the tests of every part of the app: the screen shown, the bottom bar, dialogs and
// lists.

fun navController(activity: MainActivity) = Navigation.findNavController(activity, R.id.nav_host_fragment)

/** The fragment the nav host shows. */
fun currentFragment(activity: MainActivity): Fragment {
    val host = activity.supportFragmentManager.findFragmentById(R.id.nav_host_fragment) as NavHostFragment
    return host.childFragmentManager.primaryNavigationFragment ?: host.childFragmentManager.fragments.last()
}

/** Taps the bottom bar's item [id]. */
fun tab(activity: MainActivity, id: Int) {
    activity.findViewById<View>(id)!!.performClick()
    settle(100)
}

/** The message of the latest dialog, if it is showing. */
fun dialogMessage(): String? {
    val dialog = ShadowDialog.getLatestDialog() ?: return null
    return if (dialog.isShowing) dialog.findViewById<TextView>(android.R.id.message)?.text?.toString() else null
}

/** Waits for a dialog saying [message], and closes it with [button] (a DialogInterface.BUTTON_*). */
fun answerDialog(message: String, button: Int = AlertDialog.BUTTON_POSITIVE) {
    waitUntil { dialogMessage() == message }
    val dialog = ShadowDialog.getLatestDialog() as AlertDialog
    dialog.getButton(button).performClick()
    waitUntil { !dialog.isShowing }
}

/** A finger pulling the list down, from its top, well past the refresh distance. */
fun pullToRefresh(layout: SwipeRefreshLayout) {
    val time = SystemClock.uptimeMillis()
    fun touch(action: Int, y: Float) = layout.dispatchTouchEvent(MotionEvent.obtain(time, time, action, 100f, y, 0))
    touch(MotionEvent.ACTION_DOWN, 10f)
    (1..20).forEach { touch(MotionEvent.ACTION_MOVE, 10f + it * 40) }
    touch(MotionEvent.ACTION_UP, 810f)
    check(layout.isRefreshing)
    // The spinner then moves into place with a view animation, whose end calls the listener; views
    // are not drawn here, so the animation never ends: its end is played by hand.
    val listener = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
    (listener.get(layout) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
}

/** Types [text] in a city field and waits for the suggestions the city adapter fetches; their texts. */
fun typeCity(field: AutoCompleteTextView, text: String): List<String> {
    field.requestFocus()
    field.setText(text)
    waitUntil { field.adapter.count > 0 }
    return (0 until field.adapter.count).map {
        field.adapter.getView(it, null, field.parent as ViewGroup).findViewById<TextView>(R.id.suggestionTextView).text.toString()
    }
}

/** Touches the city field (the app then shows its suggestions) and taps the suggestion [position]. */
fun pickSuggestion(field: AutoCompleteTextView, position: Int = 0) {
    field.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5f, 5f, 0))
    val popup = AutoCompleteTextView::class.java.getDeclaredField("mPopup").apply { isAccessible = true }
    val list = popup.get(field) as ListPopupWindow
    waitUntil { list.listView?.childCount ?: 0 > position }
    list.performItemClick(position)
}

/** Types [text] in a city field and picks the first suggestion. */
fun pickCity(field: AutoCompleteTextView, text: String) {
    typeCity(field, text)
    pickSuggestion(field)
}

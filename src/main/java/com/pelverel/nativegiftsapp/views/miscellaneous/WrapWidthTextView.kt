/*
 * Runs the normal text measurement first, then uses the resulting Layout to replace only the
 * measured width, keeping the computed height.
 */
package com.pelverel.nativegiftsapp.views.miscellaneous

import android.content.Context
import android.text.Layout
import android.util.AttributeSet
import android.widget.TextView

/**
 * Custom text view whose measured width is shrunk to its widest laid-out line
 * (plus compound padding), but never below the minimum width.
 */
class WrapWidthTextView @JvmOverloads constructor(context: Context,
                                                  attrs: AttributeSet? = null,
                                                  defStyleAttr: Int = 0) : TextView(context, attrs, defStyleAttr) {
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        // The Layout can be null here, and then the width from super.onMeasure stays as it is.
        layout?.run {
            // Line widths are fractional, so they are rounded up, e.g. 120.3 with 8px padding each
            // side gives 121 + 16 = 137.
            var width = Math.ceil(getMaxLineWidth(this).toDouble()).toInt() + compoundPaddingLeft + compoundPaddingRight
            if (width < minWidth) width = minWidth
            setMeasuredDimension(width, measuredHeight)
        }
    }

    /**
     * Checks every line and keeps the largest width; with zero lines this returns 0.
     */
    private fun getMaxLineWidth(layout: Layout): Float {
        var maxWidth = 0.0f
        (0 until layout.lineCount).forEach {
            if (layout.getLineWidth(it) > maxWidth)
                maxWidth = layout.getLineWidth(it)
        }
        return maxWidth
    }
}

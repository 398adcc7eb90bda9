// Stand-in for PhotoView (com.github.chrisbanes:PhotoView, not served by the registries here): an
// ImageView whose scale can be set.
package com.github.chrisbanes.photoview

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatImageView

class PhotoView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : AppCompatImageView(context, attrs) {
    fun setScale(scale: Float, animate: Boolean) {
        scaleX = scale
        scaleY = scale
    }
}

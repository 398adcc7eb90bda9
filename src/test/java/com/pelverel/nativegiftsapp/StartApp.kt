package com.pelverel.nativegiftsapp

import android.graphics.Bitmap
import android.graphics.Canvas
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.pelverel.nativegiftsapp.testing.BackendStandIn
import com.pelverel.nativegiftsapp.testing.settle
import com.pelverel.nativegiftsapp.testing.waitUntil
import com.pelverel.nativegiftsapp.views.activities.MainActivity
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The start (README): launches the app under Robolectric against the stand-in backend, lets it
 * settle on explore, prints the titles the list shows and writes a picture of the window to
 * target/start.png. Kept out of the normal test run.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h720dp-xhdpi")
class StartApp {
    @get:Rule
    val backend = BackendStandIn()

    @Test
    fun start() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        waitUntil { activity.findViewById<RecyclerView>(R.id.itemsRecyclerView)?.adapter?.itemCount ?: 0 > 0 }
        settle(3000)

        val list = activity.findViewById<RecyclerView>(R.id.itemsRecyclerView)!!
        println("Explore shows:")
        (0 until list.childCount).mapNotNull { list.getChildAt(it).findViewById<TextView>(R.id.titleTextView)?.text }
            .forEach { println("  $it") }

        val window = activity.window.decorView
        val picture = Bitmap.createBitmap(window.width, window.height, Bitmap.Config.ARGB_8888)
        window.draw(Canvas(picture))
        val file = File("target/start.png")
        file.outputStream().use { picture.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Picture of the window: ${file.absolutePath}")
    }
}

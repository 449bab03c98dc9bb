/*
 * Launches MainActivity under Robolectric with native graphics, draws its decor view into a
 * same-sized bitmap and writes it as a PNG.
 */
package com.example

import android.graphics.Bitmap
import android.graphics.Canvas
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

// The start command: MainActivity in Robolectric, the stand-in for a device, and a screenshot.
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Launcher {
    @Test
    fun start() {
        val window = Robolectric.setupActivity(MainActivity::class.java).window.decorView
        // setupActivity leaves the activity resumed and visible, so the decor view has been laid
        // out with nonzero size.
        val bitmap = Bitmap.createBitmap(window.width, window.height, Bitmap.Config.ARGB_8888)
        window.draw(Canvas(bitmap))
        File("target/screenshot.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}

/*
 * Opens TestActivity on a PNG of two text lines plus a red rectangle. It checks pixel by pixel
 * that the overlay keeps the text and drops everything else, then that clicks toggle the overlay.
 * The screenshot view and the overlay are compared index by index, so both bitmaps must be the
 * same size.
 */
package com.cylerex.translate.test

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.view.View
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import testsupport.Fixtures

@RunWith(RobolectricTestRunner::class)
class TestActivityTest {

    /**
     * Returns all pixels as ARGB ints, row by row with a stride of width, so an index means the
     * same point in two bitmaps of equal size.
     */
    private fun Bitmap.pixels() = IntArray(width * height).also { getPixels(it, 0, width, 0, 0, width, height) }

    @Test
    fun showsOnlyTheTextAreasAndTheClicksToggleAndHideThem() {
        // A width of 1400 leaves room to the right of the text for the red rectangle. The picture
        // is 340 tall, so the rectangle's y range of 80 to 300 fits inside it.
        val picture = Fixtures.textBitmap("Hello world", "Good morning", width = 1400)
        Canvas(picture).drawRect(1000f, 80f, 1300f, 300f, Paint().apply { color = Color.RED })
        val intent = Intent(ApplicationProvider.getApplicationContext(), TestActivity::class.java)
            .setData(Uri.fromFile(Fixtures.save(picture, ".png")))
        Robolectric.buildActivity(TestActivity::class.java, intent).setup().use { controller ->
            val binding = controller.get().binding
            // The overlay is set later, by work that posts back to the main looper.
            Fixtures.waitUntil { binding.overlayImageView.drawable != null }
            val shown = (binding.overlayScreenshot.drawable as BitmapDrawable).bitmap.pixels()
            val areas = (binding.overlayImageView.drawable as BitmapDrawable).bitmap.pixels()
            assertEquals(shown.size, areas.size)
            val isDark = { c: Int -> Color.red(c) < 100 && Color.green(c) < 100 && Color.blue(c) < 100 }
            val isRed = { c: Int -> Color.red(c) > 200 && Color.green(c) < 100 }
            // Every dark text pixel is kept as it is; the red shape and the white around are gone.
            assertTrue(shown.count(isDark) > 100 && shown.any(isRed))
            assertTrue(shown.indices.filter { isDark(shown[it]) }.all { areas[it] == shown[it] })
            assertTrue(areas.none(isRed))
            // More than half of the overlay is fully transparent.
            assertTrue(areas.count { Color.alpha(it) == 0 } > areas.size / 2)

            // Clicking the screenshot toggles the overlay; clicking the overlay itself hides it.
            binding.overlayScreenshot.performClick()
            assertEquals(View.INVISIBLE, binding.overlayImageView.visibility)
            binding.overlayScreenshot.performClick()
            assertEquals(View.VISIBLE, binding.overlayImageView.visibility)
            binding.overlayImageView.performClick()
            assertEquals(View.INVISIBLE, binding.overlayImageView.visibility)
        }
    }
}

/*
 * Tests PhotoAnalyzer on rendered text. The areas found by OcrController drive both the colour
 * sampling and the erasing, and the Base64 helper must produce a JPEG of the same size as its
 * input.
 */
package com.cylerex.translate.ocr

import android.graphics.BitmapFactory
import android.graphics.Color
import android.util.Base64
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import testsupport.Fixtures

@RunWith(RobolectricTestRunner::class)
class PhotoAnalyzerTest {

    @Test
    fun erasesTextAreasAndReadsTheirTextColour() {
        val picture = Fixtures.textBitmap("Red letters", textColor = Color.rgb(200, 30, 30))
        val areas = OcrController().apply { setBitmap(picture) }.getRects()!!.toTypedArray()
        assertEquals(1, areas.size)
        val analyzer = PhotoAnalyzer(ApplicationProvider.getApplicationContext())
        analyzer.setBitmap(picture)

        // toPixels returns one colour per area, and the first must be close to the rgb(200, 30,
        // 30) colour of the text.
        val colour = analyzer.toPixels(areas)[0]
        assertTrue(Color.red(colour) > 150 && Color.green(colour) < 80 && Color.blue(colour) < 80)

        // The red text has a green value of 30, so green above 200 in every pixel of the area
        // shows the text was painted over with a light fill.
        val erased = analyzer.crop(areas)!!
        val area = areas[0]
        for (y in area.top until area.bottom) for (x in area.left until area.right) {
            assertTrue("text left at $x,$y", Color.green(erased.getPixel(x, y)) > 200)
        }
        analyzer.clear()
    }

    @Test
    fun encodesBase64Jpeg() {
        val picture = Fixtures.textBitmap("Hello")
        val bytes = Base64.decode(PhotoAnalyzer.getBase64Native(picture), Base64.DEFAULT)
        // Every JPEG starts with the bytes FF D8.
        assertEquals(0xFF.toByte(), bytes[0])
        assertEquals(0xD8.toByte(), bytes[1])
        val decoded = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
        assertEquals(picture.width, decoded.width)
        assertEquals(picture.height, decoded.height)
    }
}

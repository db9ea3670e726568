/*
 * Holds the bitmap from Bitmap.createBitmap and a ColorTextRenderer. crop ignores the rects and
 * returns the whole stored bitmap, or null before setBitmap. toPixels gives one black color per
 * rect.
 */
package app.ocr

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Rect
import translate.render.ColorTextRenderer

class ScreenshotBuffer(context: Context) : ImageBuffer {
    private var bitmap: Bitmap? = null
    private val renderer: Renderer

    init {
        renderer = ColorTextRenderer(context)
    }

    override fun setBitmap(bitmap: Bitmap) {
        this.bitmap = Bitmap.createBitmap(bitmap)
    }

    override fun clear() {}

    override fun crop(rects: Array<Rect>): Bitmap? {

        return bitmap
    }

    override fun getRenderer(): Renderer {
        return renderer
    }

    override fun toPixels(rects: Array<Rect>): IntArray {
        // The array length equals the rect count; an empty array yields an empty result.
        val pixels = IntArray(rects.size)
        for (i in pixels.indices) {
            pixels[i] = Color.BLACK
        }
        return pixels
    }
}

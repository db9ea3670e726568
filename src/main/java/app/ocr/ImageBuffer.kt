package app.ocr

import android.graphics.Bitmap
import android.graphics.Rect

interface ImageBuffer {
    fun setBitmap(bitmap: Bitmap)
    /**
     * The result is null when nothing can be cropped.

     */
    fun crop(rects: Array<Rect>): Bitmap?
    fun toPixels(rects: Array<Rect>): IntArray

    fun clear()
    fun getRenderer(): Renderer
}

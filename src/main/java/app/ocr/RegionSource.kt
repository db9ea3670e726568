/*
 * Supplies nullable rectangle lists for a bitmap, with reset and release steps.
 */
package app.ocr

import android.graphics.Bitmap
import android.graphics.Rect

interface RegionSource {
    fun getRects(): List<Rect?>?
    fun setBitmap(bitmap: Bitmap)
    fun reset()
    fun release()
}

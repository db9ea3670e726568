/*
 * Region source that asks native code for text box rectangles in a bitmap and keeps them until the
 * next setBitmap, while reset and release do nothing.
 */
package com.cylerex.translate.ocr

import android.graphics.Bitmap
import android.graphics.Rect
import app.ocr.RegionSource

class OcrController : RegionSource {

    private var rects: List<Rect>? = null

    external fun nativeGetBoxRects(bitmap: Bitmap): Array<Rect>

    override fun setBitmap(bitmap: Bitmap) {
        // The native array is copied into a list, and getRects returns null until this has run.
        rects = nativeGetBoxRects(bitmap).toList()
    }

    override fun reset() {
    }

    override fun getRects(): List<Rect>? {
        return rects
    }

    override fun release() {
    }

    companion object {
        init {
            System.loadLibrary("opencv_java4")
            System.loadLibrary("imgprocessor")
        }
    }

}

/*
 * Image buffer backed by a native analyzer: setBitmap creates the native object and stores its
 * handle, crop and toPixels pass rectangles to native code, and clear frees the object. The
 * recycled flag makes crop throw before setBitmap or after clear, and stops a second release.
 * Native code calls getSourceConfig to read the source bitmap's config, and the companion exposes
 * preprocessing and Base64 helpers.
 */
package com.cylerex.translate.ocr

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Rect
import android.util.Log
import androidx.annotation.Keep
import app.ocr.ImageBuffer
import app.ocr.Renderer
import translate.render.TextRenderer

class PhotoAnalyzer(context: Context) : ImageBuffer {

    private var sourceConfig: Bitmap.Config? = null

    private var recycled = true

    // 图像处理对象
    private val renderer =
        TextRenderer(context)

    // 保存native分析器的指针,用于调用native方法时作为参数来传递
    private var nativeHandle: Long = 0

    @Keep
    fun getSourceConfig(): Bitmap.Config? {
        Log.d("applog", "from jni call")
        return sourceConfig
    }

    override fun setBitmap(bitmap: Bitmap) {
        val handle = initializeNative(bitmap)
        nativeHandle = handle
        // The handle is stored before this check, so a failed init leaves it zero while recycled
        // stays true.
        if (handle == 0L) {
            throw RuntimeException("can't initialize photo analyze object")
        }
        recycled = false
        sourceConfig = bitmap.config
    }

    /**
     * Calling clear twice releases only once, because recycled is set after the first release.
     */
    override fun clear() {
        if (!recycled) {
            nReleaseNative(nativeHandle)
            recycled = true
        }
    }

    override fun crop(rects: Array<Rect>): Bitmap? {

        if (recycled) {
            throw IllegalStateException("analyzer has been recycled")
        }

        return generateBitmapNative(rects)
    }

    override fun toPixels(rects: Array<Rect>): IntArray {
        return nTextColor(rects)
    }


    override fun getRenderer(): Renderer {
        return renderer
    }

    private external fun initializeNative(bitmap: Bitmap): Long

    private external fun generateBitmapNative(areas: Array<Rect>): Bitmap

    private external fun nReleaseNative(nativeHandle: Long)
    private external fun nTextColor(areas: Array<Rect>): IntArray

    companion object {
        // 调用的其它native方法
        @JvmStatic
        external fun preprocessor(image: Bitmap): Bitmap?

        @JvmStatic
        external fun getBase64Native(source: Bitmap?): String?

        init {
            System.loadLibrary("imgprocessor")
            System.loadLibrary("opencv_java4")
        }
    }
}

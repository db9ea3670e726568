package app.translate.ocr.capture

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Matrix
import android.graphics.Rect
import android.util.Log
import android.view.MotionEvent
import app.translate.ocr.translator.TranslateClient
import com.cylerex.PhotoTranslateController
import com.cylerex.translate.network.TransResponse
import com.cylerex.translate.ocr.result.OcrResult
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.withContext

class ScreenOcrController(private val context: Context)  {
    private var selector: ScreenSelector? = null
    var textListener: PhotoTranslateController.TextRecognizeListener? = null

    private val appContext: Context = context.applicationContext
    private var ocrJob: Job? = null

    private var state: Int = 10

    fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        when (ev.action) {
            MotionEvent.ACTION_DOWN -> {
                // A down event is accepted only in state 10 or 11.
                return state == 10 || state == 11
            }
            MotionEvent.ACTION_MOVE -> {
                // Move events are accepted only outside states 10 and 11, the opposite of the down
                // rule.
                return state != 10 && state != 11
            }
            MotionEvent.ACTION_UP -> {
                val captureResult = textListener?.let {

                    val selector = this@ScreenOcrController.selector
                    // A new capture is taken only when the selector exists and the touch is not on
                    // the same rect as before.
                    if (selector != null && !selector.sameRect(ev)) {
                        state = 1
                        // 触摸点不在任何矩形框，取消所有任务，清除已有结果，进入选区状态
                        ocrJob?.cancel()
                        selector.CaptureResult()
                    } else {
                        null

                    }
                    // The selected rect is updated only when a listener is set. It is updated
                    // after the capture is taken, so the capture reflects the previous selection.
                    selector?.setSelectedRect(ev.x.toInt(), ev.y.toInt())

                }
                captureResult?.let {
                    textListener?.onCaptureSuccess(it)
                }
            }
        }
        // Up events are never consumed, and neither are actions other than down and move.
        return false
    }

    fun getCaptureTransResult(index: Int,
                                      transMap: MutableMap<Int, TransResponse>,
                                      ocrResultMap: MutableMap<Int, OcrResult>) {
        // The state resets and the selector clears before the listener is notified, so a callback
        // sees an idle controller.
        state = 10
        selector?.clear()

            // With no listener, no result object is built and nothing is reported.
            val item = textListener?.let {
                CaptureTransResult(index, transMap, ocrResultMap)
            } ?: return

            item.let {
                textListener?.onRecognized(index, it)

            }

    }
    /**
     * 重置
     */
    fun reset() {
        state = 10
        selector?.clear()
        // Dropping the selector means the next up event produces no capture until a new selector
        // is assigned.
        selector = null
    }

    private suspend fun recognizeText(position: Int, captureResult: CaptureResult, sourceLanguage: String): OcrResult? {
        return captureResult.bitmap?.let {
            val ocrRecognizer = OcrRecognizer(appContext, sourceLanguage)
            try {
                // A null blockRects or an out-of-range position throws here. The catch below turns
                // that into a null result.
                val rotatedBitmap = captureResult.blockRects!![position].let { rect ->
                    getRotatedBitmap(it, captureResult.rotation, rect) }
                // autofill
                val result = ocrRecognizer.recognize(rotatedBitmap, autoFill = true)

                rotatedBitmap?.let { bitmap ->
                    val xF: Float = bitmap.width / captureResult.bitmap!!.width.toFloat()
                    val yF: Float = bitmap.height / captureResult.bitmap!!.height.toFloat()
                    result.let {
                        it.blocks.forEach { block ->
                            block.box?.let { rect ->
                                val left = (rect.left * xF).toInt().coerceAtMost(bitmap.width - 1).coerceAtLeast(0)
                                val top = (rect.top * yF).toInt().coerceAtMost(bitmap.height - 1).coerceAtLeast(0)
                                // Right is at least left + 1 and at most the crop width, so every
                                // box keeps a non-zero width inside the bitmap. Bottom follows the
                                // same rule.
                                val right = (left + (rect.width() * xF).toInt()).coerceAtMost(bitmap.width).coerceAtLeast(left + 1)
                                val bottom = (top + (rect.height() * yF).toInt()).coerceAtMost(bitmap.height).coerceAtLeast(top + 1)
                                block.box = Rect(left, top, right, bottom)
                            }
                        }
                    }
                    result
                }
            } catch (e: Exception) {
                e.printStackTrace()
                // Any failure in cropping or recognition is reported to callers as a null
                // OcrResult.
                null
            } finally {
                // The recognizer is closed on every path, including after an exception or a null
                // crop.
                ocrRecognizer.close()
            }
        }
    }

    private fun getRotatedBitmap(bitmap: Bitmap?, rotationDegrees: Int, rect: Rect?): Bitmap? {
        return if (bitmap != null) {
            val bitmapWidth = bitmap.width
            val bitmapHeight = bitmap.height
            val matrix = Matrix()
            matrix.setRotate(rotationDegrees.toFloat(), bitmapWidth / 2f, bitmapHeight / 2f)
            var rotatedBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmapWidth, bitmapHeight, matrix, false)
            // A 90 or 270 degree rotation swaps the output dimensions, so this region uses height
            // as its width and width as its height.
            if (rotationDegrees == 90 || rotationDegrees == 270) {
                rotatedBitmap = Bitmap.createBitmap(rotatedBitmap, 0, 0, bitmapHeight, bitmapWidth)
            }
            if (rect != null) {
                val rectWidth = rect.width()
                val rectHeight = rect.height()
                // An empty or inverted rect yields null rather than a failed createBitmap call.
                if (rectWidth <= 0 || rectHeight <= 0) {
                    Log.e(
                            TAG, "Try to create a zero or negative width & height bitmap. " +
                            "rectWidth: $rectWidth, rectHeight: $rectHeight"
                    )
                    return null
                }
                // The rect is checked against the unrotated width and height, not the rotated
                // bitmap.
                if (rect.left < 0 || rect.left >= bitmapWidth
                        || rect.top < 0 || rect.top >= bitmapHeight) {
                    Log.e(
                            TAG, "rect.left or rect.top is invalid! "
                            + ", bitmapWidth: " + bitmapWidth
                            + ", bitmapHeight: " + bitmapHeight
                            + ", rect: " + rect
                    )
                    return null
                }
                if (rect.right > bitmapWidth || rect.bottom > bitmapHeight) {
                    // The caller's rect is clipped in place. The entry in blockRects keeps the
                    // clipped bounds after this call.
                    rect.right = rect.right.coerceAtMost(bitmapWidth)
                    rect.bottom = rect.bottom.coerceAtMost(bitmapHeight)
                    Log.e(
                            TAG, "rect.right or rect.bottom is invalid! "
                            + ", bitmapWidth: " + bitmapWidth
                            + ", bitmapHeight: " + bitmapHeight
                            + ", new rect: " + rect
                    )
                }
                rotatedBitmap = Bitmap.createBitmap(rotatedBitmap, rect.left, rect.top, rect.width(), rect.height())
            }
            rotatedBitmap
        } else {
            Log.e(TAG, "bitmap is null")
            null
        }
    }

    private class TargetFirstRecognizeTranslate(private val index: Int,
                                                private val captureResult: CaptureResult,
                                                private val transResult: CaptureTransResult,
                                                private val controller: ScreenOcrController,
                                                private val event: MotionEvent) {
        suspend operator fun invoke() {
            controller.state = 7
            // Each language falls back to English when there is no listener or it gives no value.
            val trgLanguage = controller.textListener?.transTargetLanguage?: Locale.ENGLISH.language
            val srcLanguage = controller.textListener?.transSourceLanguage?: Locale.ENGLISH.language
            val ocrResult = withContext(Dispatchers.IO) {
                controller.recognizeText(index, captureResult, srcLanguage)
            }
            controller.state = 9

            // On recognition failure, the state returns to 10 and the index is cleared before the
            // failure callback.
            if (ocrResult == null) {
                controller.state = 10
                transResult.index= -1
                controller.textListener?.onRecognizedFail(captureResult.blockRects!![index])
                return
            }
            // The OCR result is stored before translation starts, so it is kept even if
            // translation throws.
            transResult.ocrResultMap!![index] = ocrResult

            val sourceText: MutableList<String> = ArrayList()
            for (block in ocrResult.blocks) {
                sourceText.add(block.text)
            }
            controller.state = 8
            val targetResponse = withContext(Dispatchers.IO) {
                TranslateClient.getInstance(controller.context).translate(srcLanguage, trgLanguage, sourceText)
            }
            // The state and index are reset before the translation is stored and the listener is
            // told.
            controller.state = 10
            transResult.index = -1
            transResult.transMap!![index] = targetResponse

            controller.textListener?.onRecognized(index, transResult)
        }
    }

    private class SourceFirstRecognizeTranslate(private val index: Int,
                                                private val captureResult: CaptureResult,
                                                private val transResult: CaptureTransResult,
                                                private val controller: ScreenOcrController,
                                                private val event: MotionEvent) {
        suspend operator fun invoke() {
            controller.state = 7
            val srcLanguage = controller.textListener?.transSourceLanguage?: Locale.ENGLISH.language
            val trgLanguage = controller.textListener?.transTargetLanguage?: Locale.ENGLISH.language
            val ocrResult = withContext(Dispatchers.IO) {
                controller.recognizeText(index, captureResult, srcLanguage)
            }
            controller.state = 9

            // The same failure handling applies here as in TargetFirstRecognizeTranslate.
            if (ocrResult == null) {
                controller.state = 10
                transResult.index = -1
                controller.textListener?.onRecognizedFail(captureResult.blockRects!![index])
                return
            }
            transResult.ocrResultMap!![index] = ocrResult

            val sourceText: MutableList<String> = ArrayList()
            for (block in ocrResult.blocks) {
                sourceText.add(block.text)
            }
            controller.state = 8
            val targetResponse = withContext(Dispatchers.IO) {
                TranslateClient.getInstance(controller.context).translate(srcLanguage, trgLanguage, sourceText)
            }
            controller.state = 10
            transResult.index = -1
            transResult.transMap!![index] = targetResponse

            controller.textListener?.onRecognized(index, transResult)
        }
    }

    companion object {
        private const val TAG = "ScreenOcrController"
    }
}

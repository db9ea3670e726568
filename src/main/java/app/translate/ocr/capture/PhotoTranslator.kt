/*
 * Declares the contract a photo-translation backend fulfils: it takes a recognition listener,
 * state changes, activity results and touches, captures the screen into a CaptureResult, and
 * recognizes text per area.
 */
package app.translate.ocr.capture

import android.content.Context
import android.content.Intent
import android.view.MotionEvent
import com.cylerex.PhotoTranslateController
import com.cylerex.translate.ocr.result.OcrResult

interface PhotoTranslator {
    fun setTextRecognizeListener(listener: PhotoTranslateController.TextRecognizeListener)
    fun setState(state: Int)
    fun handleActivityResult(context: Context, resultCode: Int, data: Intent)
    fun dispatchTouch(e: MotionEvent)
    fun captureScreen(context: Context): CaptureResult
    /**
     * Suspends and may return null; the area index picks which region of the given capture to
     * recognize in the requested language.
     */
    suspend fun recognizeText(
        areaIndex: Int,
        captureResult: CaptureResult,
        language: String
    ): OcrResult?
    fun release()
}

/*
 * Singleton entry point that starts CameraActivity for camera or screenshot translation and holds
 * one lazily built ScreenOcrController for screen capture, touch handling and text recognition.
 * captureFrameSync or delegateRecTouchEvent must run first, because doTextRecognize and
 * destroyRecognizeService dereference captureManager with !! and throw while it is null. The
 * listener is kept in its own field so it can be attached to a controller created later.
 * destroyRecognizeService releases the controller and clears the field, so the next capture or
 * touch call builds a fresh one.
 */
package com.cylerex

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.Point
import android.graphics.Rect
import android.view.MotionEvent
import androidx.annotation.Keep
import androidx.annotation.RestrictTo
import app.ocr.TranslatorFactory
import app.ocr.photo.transform.trackEvent
import app.translate.ocr.capture.CaptureResult
import app.translate.ocr.capture.PhotoTranslator
import app.translate.ocr.capture.ScreenOcrController
import app.translate.ocr.capture.CaptureTransResult
import com.cylerex.translate.activity.CameraActivity
import com.cylerex.translate.ocr.result.OcrResult

@Keep
object PhotoTranslateController {

    /**
     * Null until the first capture or touch call creates a controller, and null again after
     * destroyRecognizeService.
     */
    private var mCaptureManager: PhotoTranslator? = null

    @get:RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
    internal val captureManager: PhotoTranslator?
        get() = mCaptureManager

    const val SCREENSHOT_PATH = "screenshot_path"
    const val SCREENSHOT_ID = "screenshot_id"

    /**
     * Kept so that a listener set before any controller exists is attached when one is created.
     */
    private var mTextRecognizeListener: TextRecognizeListener? = null

    var serverAppKey: String? = null
    var serverAppSecret: String? = null

    @JvmStatic
    fun googleOcrEnable(enable: Boolean) {

        // Only sets the shared flag on TranslatorFactory.
        TranslatorFactory.useOnlineTranslator = enable
    }

    @JvmStatic
    @JvmOverloads
    fun startCameraCollection(context: Activity, requestCode: Int = 0) {
        val intent = Intent(context, CameraActivity::class.java)
        // The result goes to the caller's onActivityResult under requestCode, which defaults to 0.
        context.startActivityForResult(intent, requestCode)
        trackEvent("PT_enter")
    }

    @JvmStatic
    fun startTranslateFromUri(context: Context, screenShotPath: String, id: Long) {
        val intent = Intent(context, CameraActivity::class.java)
        with(intent) {
            putExtra(SCREENSHOT_PATH, screenShotPath)
            putExtra(SCREENSHOT_ID, id)
            // Required because a plain Context, unlike an Activity, cannot start an activity
            // without a new task.
            flags = Intent.FLAG_ACTIVITY_NEW_TASK
        }

        context.startActivity(intent)
    }

    @JvmStatic
    fun captureFrameSync(context: Context): CaptureResult {
        // Lazy creation: the new controller is stored first, then given any listener registered
        // earlier.
        if (captureManager == null) {
            with(ScreenOcrController(context)) {
                this@PhotoTranslateController.mCaptureManager = this
                mTextRecognizeListener?.let { setTextRecognizeListener(it) }
            }
        }
        return captureManager!!.captureScreen(context)
    }

    @JvmStatic
    suspend fun doTextRecognize(
        point: Point,
        captureResult: CaptureResult,
        sourceLanguage: String
    ): OcrResult? {
        return doTextRecognize(point.x, point.y, captureResult, sourceLanguage)
    }

    @JvmStatic
    suspend fun doTextRecognize(
        x: Int,
        y: Int,
        captureResult: CaptureResult,
        sourceLanguage: String
    ): OcrResult? {
        // Throws IllegalStateException unless the capture was taken in portrait.
        check(captureResult.orientation == Configuration.ORIENTATION_PORTRAIT) {
            ("check fail capture result:" + captureResult.orientation)
        }
        // Hit test: the first rect containing the point wins. For rects (0,0,100,50) and
        // (0,40,100,90), the point (10,45) lies in both and index 0 is chosen. Null blockRects or
        // no hit leaves -1.
        var blockIndex: Int = -1
        captureResult.blockRects?.apply {
            forEachIndexed { index, rect ->
                if (rect.contains(x, y)) {
                    blockIndex = index
                    // Leaves the apply block, ending the loop after the first match.
                    return@apply
                }
            }
        }
        if (blockIndex == -1) {
            return null
        }
        return captureManager!!.recognizeText(blockIndex, captureResult, sourceLanguage)
    }

    @JvmStatic
    fun destroyRecognizeService() {
        // Needs a controller from an earlier capture or touch call; clearing the field makes the
        // next such call build a new one.
        captureManager!!.release()
        mCaptureManager = null
    }

    @JvmStatic
    fun delegateRecTouchEvent(context: Context, e: MotionEvent) {
        // Same lazy creation as captureFrameSync, so touches can arrive before any capture.
        if (captureManager == null) {
            with(ScreenOcrController(context)) {
                this@PhotoTranslateController.mCaptureManager = this
                mTextRecognizeListener?.let { setTextRecognizeListener(it) }
            }
        }
        captureManager!!.dispatchTouch(e)
    }
    var mAnalyzerCompat: Boolean = false

    fun setAnalyzerCompat(analyzerCompat: Boolean) {
        mAnalyzerCompat = analyzerCompat
    }

    @Keep
    interface TextRecognizeListener {
        fun onRecognizeServiceReady()
        fun onRecognized(index: Int, result: CaptureTransResult)
        fun onRecognizedFail(rect: Rect)
        fun onAreaConfirmed(rect: Rect)
        val transSourceLanguage: String
        val transTargetLanguage: String
    }

    fun setTextRecognizeListener(listener: TextRecognizeListener) {
        with(listener) {
            // Stored before forwarding, so it reaches the current controller if there is one and
            // any controller created later.
            mTextRecognizeListener = this
            captureManager?.setTextRecognizeListener(this)
        }
    }

    var mLastBitmap: Bitmap? = null
}

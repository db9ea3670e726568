/*
 * Runs a touch-driven screen capture, text recognition and translation flow on top of a bound
 * recording service. Screen-capture consent reaches handleActivityResult, which binds
 * RecordService; onServiceConnected then stores the service and enables selection. dispatchTouch
 * moves the shared int state through its phases. A drag past 15 px launches a capture on IO that
 * publishes selection. A slow move over a text block then crops that block, runs OCR and
 * translates it on IO, and reports to textListener. state, selection and the two jobs are written
 * both by touch handling and by the coroutines it launches, and ACTION_UP turns in-flight work
 * into a cancel request.
 */
package app.translate.ocr.capture

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.graphics.Bitmap
import android.graphics.Rect
import android.os.IBinder
import android.view.MotionEvent
import android.view.VelocityTracker
import androidx.annotation.RestrictTo
import com.cylerex.PhotoTranslateController
import com.cylerex.translate.activity.ScreenRecordActivity
import com.cylerex.translate.ocr.result.OcrResult
import com.cylerex.translate.service.RecordService
import com.otaliastudios.cameraview.controls.Facing
import com.otaliastudios.cameraview.controls.PictureFormat
import app.ocr.TranslatorFactory
import app.translate.params.TransParams
import ui.config.ThemeParams
import app.translate.TranslateClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.util.HashMap
import java.util.Locale
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sqrt

/**
 * 截图 OCR 状态机控制器
 */
class ScreenOcrController(context: Context) : ServiceConnection, PhotoTranslator {

    /**
     * Phase of the flow. The named values are in the companion object, while 0, 1, 4, 5 and 6 are
     * written as bare numbers. It starts at 0 and becomes STATE_SELECTING once the service
     * connects.
     */
    private var state: Int = 0
    /**
     * Non-null only between onServiceConnected and release or onServiceDisconnected; captureScreen
     * and the DOWN and UP touch handling branch on it.
     */
    private var recordService: IRecordService? = null
    private val appContext = context.applicationContext

    /**
     * Raw screen coordinates of the last ACTION_DOWN; ACTION_MOVE measures drag distance from this
     * point.
     */
    private var downX = 0f
    private var downY = 0f
    private var textListener: PhotoTranslateController.TextRecognizeListener? = null
    /**
     * Each job is cancelled just before it is replaced, so only the latest capture and the latest
     * recognition are tracked.
     */
    private var captureJob: Job? = null
    private var recognizeJob: Job? = null
    // 当前正在选择的截屏结果
    private var selection: CaptureTransResult? = null

    /**
     * Obtained on the first event of a gesture and recycled on ACTION_UP, so velocities cover only
     * the current gesture.
     */
    private var velocityTracker: VelocityTracker? = null

    /**
     * Registered with the service in onServiceConnected; its ready signal is forwarded to the
     * listener.
     */
    private val stateCallback = object : RecordStateCallback.Stub() {
        override fun onServiceReady() {
            textListener?.onRecognizeServiceReady()
        }
    }

    override fun setTextRecognizeListener(listener: PhotoTranslateController.TextRecognizeListener) {
        textListener = listener
    }

    @RestrictTo(RestrictTo.Scope.LIBRARY)
    override fun setState(state: Int) {
        // Sets the same state field that the touch handling uses.
        this.state = state
    }

    /**
     * Without a bound service this starts ScreenRecordActivity to ask for consent and returns
     * CaptureResult(0). If the service call throws or yields null, it returns CaptureResult(2).
     * Otherwise it returns the service result after merging its areas.
     */
    override fun captureScreen(context: Context): CaptureResult {
        val service = recordService ?: run {
            ScreenRecordActivity.start(context)
            return CaptureResult(0)
        }

        val result = try {
            service.captureScreen()
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }

        if (result != null) {
            // Merging replaces blockRects before callers see the result, so every block index used
            // later refers to the merged list.
            mergeOverlappingAreas(result)
            return result
        }
        return CaptureResult(2)
    }

    /**
     * Passes the consent result code and data intent to RecordService as extras. Binding with
     * BIND_AUTO_CREATE creates the service if needed and leads to onServiceConnected.
     */
    @RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
    override fun handleActivityResult(
        context: Context,
        resultCode: Int,
        data: Intent
    ) {
        val intent = Intent(context, RecordService::class.java).apply {
            putExtra("project_intent", data)
            putExtra("project_code", resultCode)
        }
        context.applicationContext.bindService(
            intent,
            this,
            Context.BIND_AUTO_CREATE
        )
    }


    /**
     * Crops one block out of the screenshot and runs OCR on the crop. A null blockRects or an
     * out-of-range areaIndex throws before the try, while a null screenshot or an invalid crop is
     * caught and gives null.
     */
    override suspend fun recognizeText(
        areaIndex: Int,
        captureResult: CaptureResult,
        language: String
    ): OcrResult? {
        val ocr = TranslatorFactory.createTranslator(appContext, language)
        val rect = captureResult.blockRects!![areaIndex]
        // Analyzer parameters are sized to the crop. For example, a 300x80 block gives
        // ThemeParams(300, 80, 0, BACK, JPEG) with the requested language.
        val params = TransParams(
            ThemeParams(rect.width(), rect.height(), 0, Facing.BACK, PictureFormat.JPEG),
            language
        )
        ocr.setAnalyzerState(params)
        return try {
            // only the selected area of the screenshot is recognized
            val bitmap = Bitmap.createBitmap(
                captureResult.screenshot!!,
                rect.left,
                rect.top,
                rect.width(),
                rect.height()
            )
            // createBitmap requires the rect to lie inside the screenshot; mergeOverlappingAreas
            // clamps the rects to the screenshot bounds for that reason.
            ocr.recognize(bitmap)
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }


    override fun release() {
        // After release, captureScreen will start the record activity again on its next call, and
        // the next consent binds the service anew.
        recordService?.release()
        // Unbinding happens only while a service is held, since unbindService throws for a
        // connection that is not bound.
        if (recordService != null) appContext.unbindService(this)
        recordService = null

    }

    override fun onServiceDisconnected(name: ComponentName?) {
        // With the reference gone, ACTION_DOWN no longer cancels jobs, and ACTION_UP resets state
        // to 0.
        recordService = null
    }

    override fun onServiceConnected(name: ComponentName?, service: IBinder) {
        // A failed callback registration is only logged, and the service is kept and used either
        // way.
        val s = IRecordService.Stub.asInterface(service)
        try {
            s.registerCallback(stateCallback)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        recordService = s
        // Once the service is connected, STATE_SELECTING lets the move handler start a capture job.
        state = STATE_SELECTING
    }


    /**
     * Each event is added to the tracker before the action switch, so computed velocities include
     * the current point.
     */
    override fun dispatchTouch(e: MotionEvent) {
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain()
        }
        velocityTracker!!.addMovement(e)

        when (e.action) {
            MotionEvent.ACTION_DOWN -> {
                downX = e.rawX
                downY = e.rawY
                // While a service is bound, every new touch cancels pending capture and
                // recognition work and restarts at STATE_SELECTING.
                if (recordService != null) {
                    recognizeJob?.cancel()
                    captureJob?.cancel()
                    state = STATE_SELECTING
                }
            }

            MotionEvent.ACTION_MOVE -> {
                when (state) {
                    // Before the service connects, a drag longer than 15 px calls captureScreen,
                    // which opens ScreenRecordActivity for consent. Setting state to 1 keeps later
                    // moves in the same gesture from opening it again. For example, dx=9, dy=12
                    // gives exactly 15 and does not trigger, while dx=12, dy=12 gives about 17 and
                    // does.
                    0 -> {
                        val dx = e.rawX - downX
                        val dy = e.rawY - downY
                        if (sqrt(dx * dx + dy * dy) > 15) {
                            captureScreen(appContext)
                            state = 1
                        }
                    }
                    // On leaving STATE_SELECTING, state is set to 4 at once, so further moves cannot
                    // launch a second capture while this one runs.
                    STATE_SELECTING -> {
                        val dx = e.rawX - downX
                        val dy = e.rawY - downY
                        if (sqrt(dx * dx + dy * dy) > 15) {
                            state = 4
                            captureJob?.cancel()
                            // The capture runs on IO and publishes selection with empty OCR and
                            // translation maps. state becomes 5 on Main only after selection is
                            // set, so the picking branch finds it ready.
                            captureJob = CoroutineScope(Dispatchers.IO).launch {
                                val wholeImageResult = captureScreen(appContext)
                                val touchResult = CaptureTransResult(wholeImageResult, null, null)
                                touchResult.ocrResultMap = HashMap()
                                touchResult.transMap = HashMap()
                                selection = touchResult
                                withContext(Dispatchers.Main) {
                                    state = 5
                                }
                            }
                        }
                    }
                    // computeCurrentVelocity(300) yields pixels per 300 ms. Picking happens only
                    // when both velocity components are below 80.
                    5 -> {
                        velocityTracker!!.computeCurrentVelocity(300)
                        val xVelocity = velocityTracker!!.xVelocity
                        val yVelocity = velocityTracker!!.yVelocity
                        if (xVelocity < 80 && yVelocity < 80) {
                            val touchResult = selection
                            val result = touchResult?.captureResult
                            if (touchResult != null && result != null) {
                                // The first block containing the raw touch point wins. A value of
                                // -1 means no block is under the finger, and nothing happens.
                                var touchedIndex = -1
                                result.blockRects?.let { areaRects ->
                                    for (i in areaRects.indices) {
                                        if (areaRects[i].contains(
                                                e.rawX.toInt(),
                                                e.rawY.toInt()
                                            )
                                        ) {
                                            touchedIndex = i
                                            break
                                        }
                                    }
                                }
                                if (touchedIndex != -1) {
                                    selection!!.selectedIndex = touchedIndex
                                    // State 6 leaves the picking branch, so further moves in this
                                    // gesture do not start a second recognition.
                                    // recognizeAndTranslate then moves state on.
                                    state = 6
                                    val rect = result.blockRects!![touchedIndex]
                                    textListener?.onAreaConfirmed(rect)
                                    recognizeJob?.cancel()
                                    recognizeJob = CoroutineScope(Dispatchers.Main).launch {
                                        recognizeAndTranslate(touchedIndex, result)
                                    }
                                }
                            }
                        }
                    }
                    // Once results exist, sliding slowly onto another block switches to it. A
                    // block whose index equals selectedIndex is ignored.
                    STATE_TRANSLATING, STATE_RECOGNIZED, STATE_DONE -> {
                        val touchResult = selection
                        if (touchResult != null) {
                            velocityTracker!!.computeCurrentVelocity(300)
                            val xVelocity = velocityTracker!!.xVelocity
                            val yVelocity = velocityTracker!!.yVelocity
                            if (xVelocity < 80 && yVelocity < 80) {
                                val result = touchResult.captureResult
                                var touchedIndex = -1
                                result.blockRects?.let { areaRects ->
                                    for (i in areaRects.indices) {
                                        if (areaRects[i].contains(
                                                e.rawX.toInt(),
                                                e.rawY.toInt()
                                            )
                                        ) {
                                            touchedIndex = i
                                            break
                                        }
                                    }
                                }
                                if (touchedIndex != -1 && touchResult.selectedIndex != touchedIndex) {
                                    touchResult.selectedIndex = touchedIndex
                                    textListener?.onAreaConfirmed(result.blockRects!![touchedIndex])
                                    val toLang = textListener?.transTargetLanguage
                                        ?: Locale.ENGLISH.language
                                    val fromLang = textListener?.transSourceLanguage
                                        ?: Locale.ENGLISH.language
                                    // OCR output is cached per block index in ocrResultMap. A
                                    // cache hit skips OCR, and when source and target language are
                                    // equal nothing is translated.
                                    val resultSet = touchResult.ocrResultMap
                                    if (resultSet != null) {
                                        val cachedResult = resultSet[touchedIndex]
                                        if (cachedResult != null) {
                                            recognizeJob?.cancel()
                                            recognizeJob = CoroutineScope(Dispatchers.Main).launch {
                                                if (fromLang != toLang) {
                                                    translateBlocks(cachedResult, touchedIndex, touchResult, fromLang, toLang)
                                                }
                                            }
                                        } else {
                                            recognizeJob?.cancel()
                                            recognizeJob = CoroutineScope(Dispatchers.Main).launch {
                                                val language = textListener?.transSourceLanguage
                                                    ?: Locale.ENGLISH.language
                                                // OCR runs on IO with the source language. On
                                                // success the result is cached under the block index
                                                // before translating; on failure the listener
                                                // receives the block rect.
                                                val ocrResult = withContext(Dispatchers.IO) {
                                                    recognizeText(touchedIndex, result, language)
                                                }
                                                if (ocrResult != null) {
                                                    touchResult.ocrResultMap?.put(touchedIndex, ocrResult)
                                                    translateBlocks(ocrResult, touchedIndex, touchResult, language, toLang)
                                                } else {
                                                    textListener?.onRecognizedFail(result.blockRects!![touchedIndex])
                                                }
                                            }
                                        }
                                    } else {
                                        recognizeJob?.cancel()
                                        recognizeJob = CoroutineScope(Dispatchers.Main).launch {
                                            val language = textListener?.transSourceLanguage
                                                ?: Locale.ENGLISH.language
                                            val ocrResult = withContext(Dispatchers.IO) {
                                                recognizeText(touchedIndex, result, language)
                                            }
                                            if (ocrResult != null) {
                                                // With no map present, a fresh map holding only this
                                                // block takes its place.
                                                touchResult.ocrResultMap = hashMapOf(touchedIndex to ocrResult)
                                                translateBlocks(ocrResult, touchedIndex, touchResult, language, toLang)
                                            } else {
                                                textListener?.onRecognizedFail(result.blockRects!![touchedIndex])
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }

            // If the gesture ends while state is 4, STATE_TRANSLATING or STATE_RECOGNIZING, state
            // becomes STATE_RECOGNIZING_CANCEL, which recognizeAndTranslate checks when it
            // finishes. From STATE_DONE the selection is dropped. Without a service, state returns
            // to 0.
            MotionEvent.ACTION_UP -> {
                if (recordService != null) {
                    when (state) {
                        4 -> state = STATE_RECOGNIZING_CANCEL
                        STATE_TRANSLATING, STATE_RECOGNIZING -> state = STATE_RECOGNIZING_CANCEL
                        STATE_DONE -> {
                            state = STATE_SELECTING
                            selection = null
                        }
                    }
                } else {
                    state = 0
                }
                velocityTracker?.recycle()
                velocityTracker = null
            }
        }
    }

    /**
     * Pads every block by 12 px per side, clamps it to the screenshot, then unions any overlapping
     * pair. For example, [0,0,100,20] and [0,30,100,50] pad to [0,0,112,32] and [0,18,112,62];
     * these overlap and become [0,0,112,62].
     */
    fun mergeOverlappingAreas(captureResult: CaptureResult) {
        if (captureResult.screenshot == null) return
        val areaList = captureResult.blockRects ?: return
        // toMutableList copies only the list, so inset and the clamping also change the Rect
        // objects in the original blockRects.
        val list = areaList.toMutableList()
        if (list.isEmpty()) return
        val offset = 12
        list.forEach {
            it.inset(-offset, -offset)
            it.left = max(0, it.left)
            it.top = max(0, it.top)
            it.right = min(captureResult.screenshot!!.width, it.right)
            it.bottom = min(captureResult.screenshot!!.height, it.bottom)
        }
        // After a merge, j-- followed by j++ re-checks the rect that moved into slot j against the
        // grown rect i.
        var i = 0
        while (i < list.size) {
            var j = i + 1
            while (j < list.size) {
                val rect1 = list[i]
                val rect2 = list[j]
                // The comparisons are strict, so rects that only share an edge are not merged.
                val overlapX = !(rect1.left >= rect2.right || rect2.left >= rect1.right)
                val overlapY = !(rect1.top >= rect2.bottom || rect2.top >= rect1.bottom)
                if (overlapX && overlapY) {
                    list[i].union(list[j])
                    list.removeAt(j)
                    j--
                }
                j++
            }
            i++
        }
        captureResult.blockRects = list
    }

    /**
     * First recognition of a picked block: OCR on IO, cache the result, translate all block texts
     * in one IO call, then report. Both languages default to English when the listener gives none.
     */
    private suspend fun recognizeAndTranslate(
        index: Int, screenOcrResult: CaptureResult
    ) {
        // 开始识别
        state = STATE_RECOGNIZING
        // 未设置语言时默认使用英语
        val targetLanguage = textListener?.transTargetLanguage ?: Locale.ENGLISH.language
        val sourceLanguage = textListener?.transSourceLanguage ?: Locale.ENGLISH.language
        val ocrResult = withContext(Dispatchers.IO) {
            recognizeText(
                index,
                screenOcrResult,
                sourceLanguage
            )
        }
        // STATE_RECOGNIZED is set before the null check and is replaced at once on failure.
        state = STATE_RECOGNIZED
        if (ocrResult == null) {
            state = STATE_DONE
            textListener?.onRecognizedFail(screenOcrResult.blockRects!![index])
            return
        }
        // Needs selection and its maps, which the capture job creates, to be non-null here.
        selection!!.ocrResultMap!![index] = ocrResult
        val requests: ArrayList<String?> =
            ArrayList()
        // Block texts keep OCR order, so each translation lines up with its block by position.
        for (block in ocrResult.blocks) {
            requests.add(block.text)
        }
        // 开始翻译
        state = STATE_TRANSLATING
        val transBlocks = withContext(Dispatchers.IO) {
            val client = TranslateClient.getInstance(appContext)
            client.translate(
                sourceLanguage,
                targetLanguage,
                requests
            )
        }

        selection!!.selectedIndex = -1 // 先清空选中
        selection!!.transMap!![index] = transBlocks
        // The listener is called before the cancel check, so it receives results even when the
        // gesture has already ended.
        textListener?.onRecognized(index, selection!!)
        // 识别期间被取消：回到选择状态并丢弃结果
        if (state == STATE_RECOGNIZING_CANCEL) {
            state = STATE_SELECTING
            selection = null
        } else {
            // With no cancel request pending, the flow rests in STATE_DONE until a new block is
            // touched or the finger lifts.
            state = STATE_DONE
        }
    }

    /**
     * Translates an already recognized result. Unlike recognizeAndTranslate, it always ends in
     * STATE_DONE without checking for a cancel request. It writes into the selection passed in,
     * not the field.
     */
    private suspend fun translateBlocks(
        ocrResult: OcrResult,
        index: Int,
        selection: CaptureTransResult,
        sourceLanguage: String,
        targetLanguage: String
    ) {
        // 开始翻译
        state = STATE_TRANSLATING
        val requests: ArrayList<String?> =
            ArrayList()
        for (block in ocrResult.blocks) {
            requests.add(block.text)
        }
        // The translation call runs on the IO dispatcher.
        val transBlocks = withContext(Dispatchers.IO) {
            val client = TranslateClient.getInstance(appContext)
            client.translate(
                sourceLanguage,
                targetLanguage,
                requests
            )
        }

        // state is set before the results are stored and reported.
        state = STATE_DONE
        selection.selectedIndex = -1 // 先清空选中
        selection.transMap!![index] = transBlocks
        textListener?.onRecognized(index, selection)
    }

    /**
     * Only some phases are named here. The code also sets 0, 1, 4, 5 and 6 directly, so new
     * constants must not reuse those values.
     */
    companion object {
        private const val STATE_SELECTING = 3
        private const val STATE_RECOGNIZING = 7
        private const val STATE_TRANSLATING = 8
        private const val STATE_RECOGNIZED = 9
        private const val STATE_DONE = 10
        private const val STATE_RECOGNIZING_CANCEL = 11
    }
}

package app.translate.ocr.capture

import android.content.Context
import app.translate.ocr.client.TranslateClient
import com.cylerex.PhotoTranslateController
import com.cylerex.translate.ocr.result.OcrResult
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 截图 OCR 状态机控制器
 */
internal class ScreenOcrController {
    private var mTextListener: PhotoTranslateController.TextRecognizeListener? = null

    private var mContext: Context? = null

    /**
     * Starts at 0, which matches none of the named states.
     */
    private var state: Int = 0
    // 当前正在选择的截屏结果
    private var selection: CaptureTransResult? = null

    private suspend fun recognizeAndTranslate(
        index: Int, screenOcrResult: CaptureResult
    ) {
        // 开始识别
        state = STATE_RECOGNIZING
        // 未设置语言时默认使用英语
        val targetLanguage = mTextListener?.transTargetLanguage ?: Locale.ENGLISH.language
        // The source language also falls back to English when no listener or value is set.
        val sourceLanguage = mTextListener?.transSourceLanguage ?: Locale.ENGLISH.language
        val ocrResult = withContext(Dispatchers.IO) {
            recognizeText(
                index,
                screenOcrResult,
                sourceLanguage
            )
        }
        state = STATE_RECOGNIZED
        if (ocrResult == null) {
            state = STATE_DONE
            // On failed recognition the state ends at done and the listener gets that index's
            // block rect; blockRects must be non-null.
            mTextListener?.onRecognizedFail(screenOcrResult.blockRects!![index])
            return
        }
        // Both selection and its ocrResultMap must be non-null here, or this throws; the result is
        // kept per capture index.
        selection!!.ocrResultMap!![index] = ocrResult
        val requests: ArrayList<String?> =
            ArrayList()
        for (block in ocrResult.blocks) {
            requests.add(block.text)
        }
        // 开始翻译
        state = STATE_TRANSLATING
        val transBlocks = withContext(Dispatchers.IO) {
            val client = TranslateClient.getInstance(mContext!!)
            client!!.translate(
                sourceLanguage,
                targetLanguage,
                requests
            )
        }

        // Clear the selected index before storing translations so the listener never sees an old
        // selection against new results.
        selection!!.selectedIndex = -1 // 先清空选中
        selection!!.transMap!![index] = transBlocks
        mTextListener?.onRecognized(index, selection!!)
        // 识别期间被取消：回到选择状态并丢弃结果
        if (state == STATE_RECOGNIZING_CANCEL) {
            state = STATE_SELECTING
            selection = null
        } else {
            state = STATE_DONE
        }
    }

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
        // The translation call runs on the IO dispatcher; the context must already be set.
        val transBlocks = withContext(Dispatchers.IO) {
            val client = TranslateClient.getInstance(mContext!!)
            client!!.translate(
                sourceLanguage,
                targetLanguage,
                requests
            )
        }

        // Here the state reaches done before the listener is called, so the callback already sees
        // a finished state.
        state = STATE_DONE
        selection.selectedIndex = -1 // 先清空选中
        selection.transMap!![index] = transBlocks
        mTextListener?.onRecognized(index, selection)
    }

    companion object {
        /**
         * The state values are not contiguous and are only compared for equality, never by order.
         */
        private const val STATE_SELECTING = 3
        private const val STATE_RECOGNIZING = 7
        private const val STATE_TRANSLATING = 8
        private const val STATE_RECOGNIZED = 9
        private const val STATE_DONE = 10
        private const val STATE_RECOGNIZING_CANCEL = 11
    }
}

/*
 * Runs OCR on the bitmap with the view model's current translator, stores the result on the shared
 * CompleteResult and emits that same object downstream.
 */
package app.ocr

import android.graphics.Bitmap
import com.cylerex.translate.ocr.datasource.CompleteResult
import kotlinx.coroutines.flow.FlowCollector

/**
 * 识别文本，生成 completeResult.ocrResult
 */
class RecognizeTextFlow(
    private val viewModel: TranslateViewModel,
    private val bitmap: Bitmap,
    private val completeResult: CompleteResult
) {
    suspend operator fun invoke(flowCollector: FlowCollector<CompleteResult>) {
        val result = viewModel.translator.recognize(bitmap)
        // The passed object is mutated, so the caller's reference also sees ocrResult.
        completeResult.ocrResult = result
        flowCollector.emit(completeResult)
    }
}

/*
 * Copies the translator's stored OCR result into a shared CompleteResult and emits it, or throws
 * NoContentException when none is stored.
 */
package app.ocr

import com.photo.translation.R
import com.cylerex.translate.ocr.datasource.CompleteResult
import com.cylerex.translate.ocr.exception.NoContentException
import kotlinx.coroutines.flow.FlowCollector

class OcrResultCollector(
    private val viewModel: TranslateViewModel,
    private val result: CompleteResult
) {

    suspend fun collect(collector: FlowCollector<CompleteResult>) {
        viewModel.translator.getOcrResult()?.let {

            // Mutates the shared result object before emitting it.
            result.ocrResult = it
            collector.emit(result)
        } ?: throw NoContentException(viewModel.context.getString(R.string.no_trans_for_ocr))
    }

}

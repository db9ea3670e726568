/*
 * Turns an OCR result into a translated, rendered bitmap. One flow translates the recognized block
 * texts and another builds a render source from the original bitmap; zip pairs their single values
 * to draw the translations. Each failure is thrown as a NoContentException with a localized
 * message, so the returned Flow emits only Result.success.
 */
package app.ocr

import android.graphics.Bitmap
import app.translate.TranslateClient
import com.photo.translation.R
import com.cylerex.translate.ocr.datasource.CompleteResult
import com.cylerex.translate.ocr.exception.NoContentException
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.zip

class TranslateOcrFlow(
    private val viewModel: TranslateViewModel,
    private val sourceLang: String,
    private val targetLang: String,
    private val bitmap: Bitmap
) {
    operator fun invoke(completeResult: CompleteResult): Flow<Result<CompleteResult>> {
        // 翻译文本
        val translateFlow = flow {
            // If ocrResult or its blocks are null, the list stays empty and is still sent for
            // translation.
            val sourceTexts = ArrayList<String>()
            completeResult.ocrResult?.blocks?.forEach {
                sourceTexts.add(it.text)
            }
            val response = TranslateClient.getInstance(viewModel.context)
                .translate(sourceLang, targetLang, sourceTexts)
            val textPack = response?.result?.texts
            // A null text list and an empty one raise different messages.
            if (textPack == null) {
                throw NoContentException(viewModel.context.getString(R.string.translate_fail))
            }
            if (textPack.isEmpty()) {
                throw NoContentException(viewModel.context.getString(R.string.no_trans_for_ocr))
            }
            completeResult.transResponse = response
            emit(completeResult)
        }
        val drawFlow = flow {
            // Built without waiting for translation; zip takes one value from each flow before
            // drawing.
            val renderSource = viewModel.photoController.toRenderSource(bitmap, viewModel.translator)
            emit(renderSource)
        }
        // 开始绘制
        return translateFlow.zip(drawFlow) { result, renderSource ->
            val textPack = result.transResponse?.result?.texts
            // Checked again because the zip lambda reads transResponse from the emitted object.
            if (textPack == null) {
                throw NoContentException(viewModel.context.getString(R.string.translate_fail))
            }
            val tempBitmap = viewModel.photoController.renderToBitmap(
                renderSource = renderSource,
                transResult = textPack,
                translator = viewModel.translator
            )

            if (tempBitmap != null) {
                result.renderResult = tempBitmap
                Result.success(result)
            } else {
                throw NoContentException(viewModel.context.getString(R.string.generate_bitmap_fail))
            }
        }
    }
}

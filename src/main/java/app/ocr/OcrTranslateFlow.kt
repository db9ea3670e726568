/*
 * Translates the recognized text blocks of a CompleteResult and draws the translations onto the
 * bitmap. One flow checks the OCR result, sends the block texts to the translate client and stores
 * the response on the result. A second flow builds a render source from the bitmap. zip pairs the
 * single value of each flow, then renders the translated texts and stores the bitmap on the same
 * CompleteResult. Each missing or empty piece throws NoContentException with a localized message.
 */
package app.ocr

import android.graphics.Bitmap

import com.photo.translation.R
import com.cylerex.translate.ocr.datasource.CompleteResult
import com.cylerex.translate.ocr.datasource.RenderSource
import com.cylerex.translate.ocr.exception.NoContentException

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.zip

import app.translate.TranslateClient

class OcrTranslateFlow(private val viewModel: TranslateViewModel,
                       private val sourceLanguage: String,
                       private val targetLanguage: String,
                       private val bitmap: Bitmap) {

    fun translate(result: CompleteResult): Flow<Result<CompleteResult>> {
        return flow<CompleteResult> {
            val ocrResult = result.ocrResult ?: throw NoContentException(
                viewModel.context.getString(
                    R.string.no_content_identified
                )
            )
            val texts = ocrResult.blocks.map { it.text }
            // An OCR result with zero blocks fails the same way as a missing result.
            if (texts.isEmpty()) {
                throw NoContentException(viewModel.context.getString(R.string.no_content_identified))
            }

            val translator = TranslateClient.getInstance(viewModel.context)

            val transResponse = translator.translate(sourceLanguage, targetLanguage, texts)
                ?: throw NoContentException(viewModel.context.getString(R.string.translate_fail))
            val transTexts = transResponse.result?.texts
                ?: throw NoContentException(viewModel.context.getString(R.string.translate_fail))

            // An empty list of translated texts fails with its own message, distinct from a null
            // response or null texts.
            if (transTexts.isEmpty()) {
                throw NoContentException(viewModel.context.getString(R.string.no_trans_for_ocr))
            }
            // The response is stored on the shared result so the zip step can read the texts back.
            result.transResponse = transResponse
            emit(result)

        }.zip(flow<RenderSource> {
            // This flow runs apart from the translation, and zip combines nothing until each flow
            // has emitted one value.
            val renderSource = viewModel.photoController.toRenderSource(
                bitmap,
                viewModel.translator
            )
            emit(renderSource)
        }) { completeResult, renderSource ->
            // Draws the translated texts onto the render source once both are available
            val transTexts = completeResult.transResponse?.result?.texts
                ?: throw NoContentException(viewModel.context.getString(R.string.translate_fail))
            // A null bitmap from the renderer becomes a failure; on success the result carries the
            // OCR, translation and render together.
            val render = viewModel.photoController.renderToBitmap(
                renderSource,
                transTexts,
                viewModel.translator

            ) ?: throw NoContentException(viewModel.context.getString(R.string.generate_bitmap_fail))
            completeResult.renderResult = render
            Result.success(completeResult)
        }
    }
}

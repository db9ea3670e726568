/*
 * Declares how a render source, theme parameters, OCR result and translated strings become a
 * bitmap, or null.
 */
package app.ocr

import android.graphics.Bitmap

import ui.config.ThemeParams

import com.cylerex.translate.ocr.datasource.RenderSource
import com.cylerex.translate.ocr.result.OcrResult

interface Renderer {
    fun render(
        renderSource: RenderSource,
        frameMetadata: ThemeParams,
        ocrResult: OcrResult,
        transResult: List<String>
    ): Bitmap?
}

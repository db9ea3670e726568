/*
 * Writes translated strings onto the render source's bitmap at each OCR block's position, without
 * painting any background, so the original pixels stay visible under the text. render ignores the
 * theme parameters and hands off to drawBlocks, which for every block takes the colour and string
 * at the same index, fits a size, wraps the text to the block width and draws it from the block's
 * top-left corner. The same bitmap comes back modified, or null when there is none.
 */
package translate.render

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.text.Layout
import android.text.StaticLayout
import android.text.TextPaint
import android.util.TypedValue
import ui.config.ThemeParams
import app.ocr.photo.transform.fitTextSize
import app.ocr.Renderer
import com.cylerex.translate.ocr.datasource.RenderSource
import com.cylerex.translate.ocr.result.OcrResult

class TextRenderer(val context: Context) : Renderer {
    private var textPaint = TextPaint(Paint.ANTI_ALIAS_FLAG)
    override fun render(
        renderSource: RenderSource,
        frameMetadata: ThemeParams,
        ocrResult: OcrResult,
        transResult: List<String>
    ): Bitmap? {
        return drawBlocks(renderSource, ocrResult, transResult)
    }

    fun drawBlocks(
        renderSource: RenderSource,
        ocrResult: OcrResult,
        transResult: List<String>
    ): Bitmap? {
        val inputBitmap = renderSource.bitmap ?: return null

        // The canvas draws onto the source bitmap itself, so the caller's bitmap changes and must
        // be mutable.
        val canvas = Canvas(inputBitmap)
        for ((index, block) in ocrResult.blocks.withIndex()) {
            // Colours and translations are matched to blocks by position, so both lists must be at
            // least as long as the block list.
            textPaint.color = renderSource.colors[index]
            val rect = block.rect

            val translatedText = transResult[index] ?: ""
            val textSize = fitTextSize(translatedText, textPaint, rect, 16, context)
            // Turns the fitted sp value into pixels using the display metrics, so the same size
            // looks consistent across screen densities.
            textPaint.textSize = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_SP,
                textSize.toFloat(),
                context.resources.displayMetrics
            )
            // Lines wrap at the block's width, but the height is not limited, so the text may
            // extend below the block.
            val staticLayout = StaticLayout(
                translatedText,
                textPaint,
                rect.width(),
                Layout.Alignment.ALIGN_NORMAL,
                1f,
                0f,
                true
            )

            // Restoring after each block resets the translation, so every block is placed relative
            // to the bitmap origin.
            canvas.save()
            canvas.translate(rect.left.toFloat(), rect.top.toFloat())
            staticLayout.draw(canvas)
            canvas.restore()
        }
        return inputBitmap
    }
}

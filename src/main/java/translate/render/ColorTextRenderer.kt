/*
 * Draws translated strings over the OCR blocks directly on the render source's bitmap, covering
 * each block with a white rectangle first so the original text is hidden. For every block it picks
 * the colour and string at the same index, fits a text size to the block, and lays the text out
 * wrapped to the block's width from its top-left corner. The mutated input bitmap is returned, or
 * null when the source has none.
 */
package translate.render

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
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

class ColorTextRenderer(val context: Context) : Renderer {
    private var textPaint = TextPaint(Paint.ANTI_ALIAS_FLAG)
    private var backgroundPaint: Paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.WHITE }
    override fun render(
        renderSource: RenderSource,
        frameMetadata: ThemeParams,
        ocrResult: OcrResult,
        transResult: List<String>
    ): Bitmap? {
        val inputBitmap = renderSource.bitmap ?: return null

        // Drawing through this canvas modifies the source bitmap in place, so the bitmap has to be
        // mutable.
        val canvas = Canvas(inputBitmap)
        for ((index, block) in ocrResult.blocks.withIndex()) {
            // colors and transResult are indexed by block position, so each must hold at least as
            // many entries as there are blocks.
            textPaint.color = renderSource.colors[index]
            val rect = block.rect

            canvas.drawRect(rect, backgroundPaint)

            val translatedText = transResult[index] ?: ""
            val textSize =
                fitTextSize(translatedText, textPaint, rect, 16, context)
            // The fitted size is read as sp and converted to pixels; for example, 16 sp at a
            // scaled density of 2 gives 32 px.
            textPaint.textSize = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_SP,
                textSize.toFloat(),
                context.resources.displayMetrics
            )
            // Only the width is bounded by the block; long text keeps wrapping downward and can
            // run past the rectangle's bottom.
            val staticLayout = StaticLayout(
                translatedText,
                textPaint,
                rect.width(),
                Layout.Alignment.ALIGN_NORMAL,
                1f,
                0f,
                true
            )

            // save and restore keep each block's translation from piling onto the next block's
            // offset.
            canvas.save()
            canvas.translate(rect.left.toFloat(), rect.top.toFloat())
            staticLayout.draw(canvas)
            canvas.restore()
        }
        return inputBitmap
    }
}

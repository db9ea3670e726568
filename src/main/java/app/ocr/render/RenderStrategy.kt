/*
 * Defines a two-step contract: turn a bitmap into a render source, then draw translated strings
 * back into a bitmap, which may be null.
 */
package app.ocr.render

import android.graphics.Bitmap
import app.ocr.Translator
import com.cylerex.translate.ocr.datasource.RenderSource

interface RenderStrategy {

    fun renderToBitmap(
        renderSource: RenderSource, transResult: List<String>, translator: Translator
    ): Bitmap?

    fun toRenderSource(
        bitmap: Bitmap,
        translator: Translator
    ): RenderSource
}

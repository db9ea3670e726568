/*
 * Converts a camera bitmap into a render source and back again. toRenderSource rotates the frame
 * by the translator's analyzer rotation through Glide, loads it into the shared ImageBuffer, reads
 * pixels and a crop for the OCR block rectangles, then clears the buffer. renderToBitmap draws the
 * translated strings with the buffer's renderer, using the same frame metadata and OCR result,
 * then turns the output back by the negated angle. Both methods wait on Glide's submit().get()
 * until the rotated bitmap is ready.
 */
package app.ocr.render

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Rect
import app.ocr.ImageBuffer
import app.ocr.Translator
import app.ocr.photo.transform.RotateTransformation
import com.bumptech.glide.Glide
import com.cylerex.translate.ocr.datasource.RenderSource

class BitmapRenderer(val context: Context, private val photoAnalyzer: ImageBuffer) :
    RenderStrategy {

    override fun toRenderSource(
        bitmap: Bitmap,
        translator: Translator
    ): RenderSource {
        // Throws if the translator has no analyzer state yet; the rotation needs its metadata.
        val analyzerState = translator.getAnalyzerState()!!
        val rotation = analyzerState.rotation
        val target = Glide.with(context)
            .asBitmap()
            .load(bitmap)
            .transform(RotateTransformation(rotation.toFloat()))
            .submit()
        val rotatedBitmap = target.get()
        photoAnalyzer.setBitmap(rotatedBitmap)
        // The OCR result must already exist, or checkNotNull throws an IllegalStateException.
        val ocrResult = checkNotNull(translator.getOcrResult())
        val rects: List<Rect> = ocrResult.blocks.map { it.rect }
        val pixels: IntArray = photoAnalyzer.toPixels(rects.toTypedArray())
        val cropBitmap: Bitmap? = photoAnalyzer.crop(rects.toTypedArray())
        // The buffer is cleared only after toPixels and crop have both read the rotated bitmap set
        // above.
        photoAnalyzer.clear()
        // Releases the Glide request once its rotated bitmap has been read.
        Glide.with(context).clear(target)
        return RenderSource(cropBitmap, pixels)
    }

    override fun renderToBitmap(
        renderSource: RenderSource,
        transResult: List<String>,
        translator: Translator
    ): Bitmap? {
        val renderer = photoAnalyzer.getRenderer()
        // A missing analyzer state or OCR result returns null before any rendering happens.
        val frameMetadata = translator.getAnalyzerState() ?: return null
        val ocrResult = translator.getOcrResult() ?: return null
        val bitmap = renderer.render(
            renderSource, frameMetadata, ocrResult, transResult
        )
        val analyzerState = translator.getAnalyzerState() ?: return null

        // Rotates by the negated rotation, undoing the rotation applied in toRenderSource.
        val rotation = -analyzerState.rotation
        val rotateTransformation = RotateTransformation(rotation.toFloat())
        val builder = Glide.with(context).asBitmap()
        if (bitmap != null) {
            val rotatedBitmap = builder.load(bitmap)
                .transform(rotateTransformation).submit().get()
            // The unrotated render is recycled once Glide has returned the rotated copy, so only
            // the returned bitmap stays usable.
            bitmap.recycle()
            return rotatedBitmap
        }
        return null
    }
}

/*
 * Runs ML Kit text recognition on a bitmap and turns each recognized block into a Block of
 * single-line text and a Rect clipped to the image size. setAnalyzerState must be called before
 * recognize or getAnalyzerState, since transParams is lateinit. recognize takes width, height and
 * rotation from the state's metaData, suspends on the recognizer's callbacks through
 * recognizeText, and keeps the last built result for getOcrResult.
 */
package app.ocr

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Rect
import android.util.Log
import app.translate.params.TransParams
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.text.Text
import com.google.mlkit.vision.text.TextRecognition
import com.photo.translation.R
import com.cylerex.translate.ocr.exception.NoContentException
import com.cylerex.translate.ocr.result.Block
import com.cylerex.translate.ocr.result.OcrResult
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.coroutines.suspendCoroutine
import ui.config.ThemeParams

class OcrRecognizer : Translator {
    private lateinit var transParams: TransParams
    private var ocrResult: OcrResult? = null
    private val context: Context

    constructor(context: Context) {
        this.context = context
    }

    override fun getAnalyzerState(): ThemeParams? {
        return transParams.metaData

    }

    override fun setAnalyzerState(transParams: TransParams) {
        this.transParams = transParams
    }

    override fun getOcrResult(): OcrResult? {
        return ocrResult
    }

    /**
     * A new client is created per call and closed on completion, whatever the outcome. An empty
     * block list resumes with NoContentException carrying the localized message, so callers get an
     * exception rather than an empty result.
     */
    private suspend fun recognizeText(image: InputImage): Text {
        return suspendCoroutine { continuation ->
            val recognizer = TextRecognition.getClient()
            recognizer.process(image)
                .addOnSuccessListener { visionText->
                        if (visionText.textBlocks.isEmpty()) {
                            Log.d(TAG, "success with no content")
                            continuation.resumeWithException(
                                    NoContentException(
                                            context.getString(R.string.no_content_identified)
                                    )
                            )
                        } else {
                            Log.d(TAG, "success with text blocks, size:" + visionText.textBlocks.size)
                            continuation.resume(visionText)
                        }
                    }
                .addOnFailureListener { e ->
                    Log.d(TAG, "detect vision image fail", e)
                    // Recognizer failures propagate out of recognize to its caller.
                    continuation.resumeWithException(e)
                }
                .addOnCompleteListener { recognizer.close() }
        }
    }

    override suspend fun recognize(bitmap: Bitmap): OcrResult {
        // This local TAG shadows the companion TAG only within recognize.
        val TAG = "Recognizer"
        Log.d(TAG, "start firebase ocr")
        val metaData: ThemeParams? = getAnalyzerState()
        if (metaData == null) {
            // Without metadata no recognition runs and the stored ocrResult is left unchanged.
            return OcrResult(emptyList())
        }
        val image = InputImage.fromBitmap(bitmap, metaData.rotation)
        val visionText = recognizeText(image)
        val imageBuffer = ArrayList<Block>()
        for (visionBlock in visionText.textBlocks) {
            val blockBound = visionBlock.boundingBox
            // Blocks without a bounding box are dropped.
            if (blockBound == null) {
                continue
            }
            val left = blockBound.left
            val top = blockBound.top
            val right = blockBound.right
            val bottom = blockBound.bottom
            // keep the box inside the image
            if (right >= metaData.width) {
                // The checks compare the original edges, e.g. with width 1080 a right edge of 1100
                // becomes 1079.
                blockBound.right = metaData.width - 1
            }
            if (bottom >= metaData.height) {
                blockBound.bottom = metaData.height - 1
            }
            if (left <= 0) {
                // Indexed assignment calls Rect.set(left, top, right, bottom), moving the left
                // edge to 1, not 0.
                blockBound[1, blockBound.top, blockBound.right] = blockBound.bottom
            }
            if (top <= 0) {
                blockBound[blockBound.left, 1, blockBound.right] = blockBound.bottom
            }
            // After clipping, boxes with no area are dropped, e.g. left 1200 with right clipped to
            // 1079 gives negative width.
            if (blockBound.width() <= 0 || blockBound.height() <= 0) {
                continue
            }
            // Newlines become spaces, and the Rect is copied so the Block does not share the
            // recognizer's mutable box.
            val blockWrap = Block(
                    visionBlock.text.replace(Regex("\\n"), " "),
                    Rect(blockBound)
            )
            imageBuffer.add(blockWrap)
        }
        val ocrResult = OcrResult(imageBuffer)
        // Stored only when a result is built from recognized text.
        this.ocrResult = ocrResult
        return ocrResult
    }

    companion object {
        private val TAG = "ocr_translate"
    }
}

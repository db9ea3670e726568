/*
 * Sends a bitmap to the Google Cloud Vision text-detection service and turns the reply into an
 * OcrResult of blocks, each holding text and a bounding rectangle clipped to the image size.
 * setAnalyzerState must run before recognize or getAnalyzerState, because both read the lateinit
 * params that supply that size. Each request carries the app's package name and the SHA-1 of its
 * signing certificate as headers. recognize stores its result for later reads through
 * getOcrResult, and turns network failures into NoContentException.
 */
package app.ocr

import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Rect
import android.util.Log
import app.translate.params.TransParams
import ui.config.ThemeParams
import com.google.api.client.http.javanet.NetHttpTransport
import com.google.api.client.json.gson.GsonFactory
import com.google.api.services.vision.v1.Vision
import com.google.api.services.vision.v1.VisionRequest
import com.google.api.services.vision.v1.VisionRequestInitializer
import com.google.api.services.vision.v1.model.AnnotateImageRequest
import com.google.api.services.vision.v1.model.AnnotateImageResponse
import com.google.api.services.vision.v1.model.BatchAnnotateImagesRequest
import com.google.api.services.vision.v1.model.BatchAnnotateImagesResponse
import com.google.api.services.vision.v1.model.Feature
import com.google.api.services.vision.v1.model.Image
import com.google.api.services.vision.v1.model.Paragraph
import com.google.api.services.vision.v1.model.Word
import com.google.common.io.BaseEncoding
import com.photo.translation.R
import com.cylerex.translate.ocr.PhotoAnalyzer
import com.cylerex.translate.ocr.exception.NoContentException
import com.cylerex.translate.ocr.result.Block
import com.cylerex.translate.ocr.result.OcrResult
import java.io.IOException
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException

class GoogleOcrRecognizer(val context: Context) : Translator {
    /**
     * Kotlin throws UninitializedPropertyAccessException if this is read before setAnalyzerState
     * has assigned it.
     */
    private lateinit var mTransParams: TransParams
    /**
     * Null until recognize has stored a result; the early return for a missing fullTextAnnotation
     * does not update it.
     */
    private var ocrResult: OcrResult? = null

    override fun setAnalyzerState(transParams: TransParams) {
        mTransParams = transParams
    }

    /**
     * Builds a new Vision client on every call and sends one image with a single TEXT_DETECTION
     * feature.
     */
    override suspend fun recognize(bitmap: Bitmap): OcrResult? {
        Log.d("Recognizer", "start google ocr")
        val httpTransport = NetHttpTransport()
        val jsonFactory = GsonFactory.getDefaultInstance()
        // The client calls this initializer for each request; the superclass applies the key
        // first, then the identification headers are added.
        val requestInitializer = object : VisionRequestInitializer("YOUR_API_KEY") {
            public override fun initializeVisionRequest(visionRequest: VisionRequest<*>) {
                super.initializeVisionRequest(visionRequest)
                val packageName = context.packageName
                val headers = visionRequest.requestHeaders
                headers["X-Android-Package"] = packageName
                val pm: PackageManager = context.packageManager
                // SHA-1 of the first signing certificate as lowercase hex, or null if unavailable
                val sig: String? = try {
                    // Only the first signature is hashed; a missing or empty array leaves sig
                    // null.
                    val signatures = pm.getPackageInfo(packageName, PackageManager.GET_SIGNATURES)?.signatures
                    if (signatures != null && signatures.isNotEmpty() && signatures[0] != null) {
                        try {
                            val digest = MessageDigest.getInstance("SHA1")
                            digest.update(signatures[0].toByteArray())
                            BaseEncoding.base16().lowerCase().encode(digest.digest())
                        } catch (e: NoSuchAlgorithmException) {
                            null
                        }
                    } else {
                        null
                    }
                } catch (e: PackageManager.NameNotFoundException) {
                    null
                }
                headers["X-Android-Cert"] = sig
            }
        }

        val builder = Vision.Builder(httpTransport, jsonFactory, null)
        builder.setVisionRequestInitializer(requestInitializer)
        // The endpoint comes from the vision_root_url string resource instead of the library's
        // default root URL.
        builder.setRootUrl(context.getString(R.string.vision_root_url))

        val vision = builder.build()
        val batchRequest = BatchAnnotateImagesRequest()
        batchRequest.setRequests(arrayListOf(AnnotateImageRequest().apply {
            this.setImage(Image().apply {
                this.setContent(PhotoAnalyzer.getBase64Native(bitmap))
            })
            val feature = Feature().apply {
                this.setType("TEXT_DETECTION")
            }
            this.setFeatures(arrayListOf(feature))
        }))

        val annotate = vision.images().annotate(batchRequest)
        // The request body is sent without gzip compression.
        annotate.setDisableGZipContent(true)
        val response: BatchAnnotateImagesResponse = try {
            annotate.execute()
        } catch (io: IOException) {
            // Any IOException from execute is replaced by a NoContentException carrying the
            // network_unavailable message, and the original cause is not attached.
            throw NoContentException(context.getString(R.string.network_unavailable))
        }
        val blocks = arrayListOf<Block>()
        // Cursor into the full annotation text. It moves forward once per symbol and once per kept
        // space, and it is not reset between blocks. For example, with text "Hi yo", reading H and
        // i leaves index at 1; annotation[2] is a space, so a space is appended and index becomes
        // 2; y and o bring it to 4, and 4 < 4 fails, so no trailing space is added.
        var index = -1
        if (response.responses != null) {
            for (res: AnnotateImageResponse in response.responses) {
                // Returns an empty result at once, discarding any blocks gathered from earlier
                // responses.
                if (res.fullTextAnnotation == null) {
                    return OcrResult(listOf())
                }
                // Only the first page is read, and only when the full text is present for the
                // space lookup below.
                if (res.fullTextAnnotation.pages.isNotEmpty()) {
                    val annotation = res.fullTextAnnotation.text
                    annotation?.let {
                        val page = res.fullTextAnnotation.pages[0]
                        val pageBlocks = page.blocks
                        for (pageBlock in pageBlocks) {
                            val correctRect = Rect()
                            // Vertices 0 and 2 are used as the top-left and bottom-right corners;
                            // a missing box or vertex coordinate becomes 0.
                            correctRect.set(
                                pageBlock.boundingBox?.vertices?.get(0)?.x ?: 0,
                                pageBlock.boundingBox?.vertices?.get(0)?.y ?: 0,
                                pageBlock.boundingBox?.vertices?.get(2)?.x ?: 0,
                                pageBlock.boundingBox?.vertices?.get(2)?.y ?: 0
                            )
                            // Keep the box inside the image bounds
                            if (correctRect.right >= mTransParams.metaData.width)
                                // The width bounds the right edge and the height the bottom
                                // edge, both kept one pixel inside.
                                correctRect.right = mTransParams.metaData.width - 1
                            if (correctRect.bottom >= mTransParams.metaData.height)
                                correctRect.bottom = mTransParams.metaData.height - 1
                            // Left and top are clamped to 1, not 0. For example, with a width of
                            // 640, a box from -5 to 700 becomes 1 to 639.
                            if (correctRect.left <= 0) {
                                correctRect.left = 1
                            }
                            if (correctRect.top <= 0) {
                                correctRect.top = 1
                            }
                            val paragraphs = pageBlock.paragraphs
                            // A block is kept only if its clipped rectangle has a positive area
                            // and it has at least one paragraph.
                            if (correctRect.width() > 0 && correctRect.height() > 0 &&
                                paragraphs != null && paragraphs.isNotEmpty()
                            ) {
                                val localText = StringBuilder()
                                for (paragraph: Paragraph in paragraphs) {
                                    val words = paragraph.words
                                    if (words != null) {
                                        for (word: Word in words) {
                                            val symbols = word.symbols
                                            if (symbols != null) {
                                                for (symbol in symbols) {
                                                    // Symbols are joined with no separator; the only
                                                    // spaces are those added by the check below.
                                                    localText.append(symbol.text)
                                                    index++
                                                }
                                            }
                                            // Keep the space that follows this word in the full text
                                            if (index < (annotation.length - 1)) {
                                                // Any whitespace character in the full text,
                                                // including a newline, becomes a single space here.
                                                if (annotation[index + 1].isWhitespace()) {
                                                    localText.append(" ")
                                                    index++
                                                }
                                            }
                                        }
                                    }
                                }
                                val block = Block(localText.toString(), correctRect)
                                blocks.add(block)
                            }
                        }
                    }
                }
            }
        }
        val result = OcrResult(blocks)
        // Stored so that getOcrResult can return it later.
        ocrResult = result
        return result
    }

    override fun getAnalyzerState(): ThemeParams? {
        return mTransParams.metaData
    }

    /**
     * Returns the last result stored by recognize, or null.
     */
    override fun getOcrResult(): OcrResult? {
        return ocrResult
    }

}

/*
 * Robolectric tests of the online OCR path. Some share a picture into CameraActivity and check the
 * finished screen. Others drive GoogleOcrRecognizer against a local HTTP server with a fixed
 * Vision answer, or against a closed port. The last checks which recognizer TranslatorFactory
 * picks. Global switches in PhotoTranslateController are turned back in finally blocks, so a
 * failing test does not change the ones after it.
 */
package app.ocr

import android.app.Application
import android.content.ContextWrapper
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Rect
import androidx.test.core.app.ApplicationProvider
import app.translate.params.TransParams
import com.cylerex.PhotoTranslateController
import com.cylerex.translate.activity.CameraActivity
import com.cylerex.translate.camera.CameraFragment
import com.cylerex.translate.ocr.exception.NoContentException
import com.cylerex.translate.ocr.result.Block
import com.otaliastudios.cameraview.controls.Facing
import com.otaliastudios.cameraview.controls.PictureFormat
import com.photo.translation.R
import com.sun.net.httpserver.HttpServer
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import testsupport.Fixtures
import testsupport.cameraFragment
import ui.config.ThemeParams
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket

@RunWith(RobolectricTestRunner::class)
class OnlineOcrTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()

    @Before
    fun setUp() {
        // Runs before every test, so each one starts from the same prepared camera screen.
        Fixtures.prepareCameraScreen()
    }

    /** Shares the picture into CameraActivity with the pair from→to and checks the finished screen. */
    private fun shareInto(picture: Bitmap, from: String, to: String, check: (CameraFragment) -> Unit) {
        // The pair is set before the share intent is built and the activity started, so this run
        // uses it.
        Fixtures.languagePair(from, to)
        val intent = Fixtures.share(Fixtures.save(picture, ".png"))
        // setup() takes the activity to resumed; use closes the controller afterwards, even when a
        // check throws.
        Robolectric.buildActivity(CameraActivity::class.java, intent).setup().use { controller ->
            val fragment = controller.get().cameraFragment
            // Only waits for the gallery translation to end; whether it succeeded is left to the
            // check.
            Fixtures.waitUntil { fragment.currentStatus != CameraFragment.STATE_TRANSLATING_GALLERY }
            check(fragment)
        }
    }

    @Test
    fun macedonianPictureIsReadThroughVisionAndTranslated() {
        shareInto(Fixtures.textBitmap("Добар ден"), "mk", "en") { fragment ->
            assertEquals(CameraFragment.STATE_RESULT_FROM_GALLERY_SUCCESS, fragment.currentStatus)
            // mk is a non-Latin source, so the online recognizer is expected; see the last test.
            assertTrue(fragment.translateViewModel.translator is GoogleOcrRecognizer)
            val result = fragment.mCompleteResult!!
            // Recognised block text keeps a space after each word, the last one included, so the
            // expected text ends in a space.
            assertEquals(listOf("Добар ден "), result.ocrResult!!.blocks.map { it.text })
            assertEquals(listOf("Good day"), result.transResponse!!.result!!.texts)
        }
    }

    @Test
    fun compatRendererWritesTheTranslationInBlackOnAWhiteBox() {
        // A process-wide switch; the finally block turns it off again for later tests.
        PhotoTranslateController.setAnalyzerCompat(true)
        try {
            shareInto(Fixtures.textBitmap("Good morning", textColor = Color.BLUE), "en", "es") { fragment ->
                assertEquals(CameraFragment.STATE_RESULT_FROM_GALLERY_SUCCESS, fragment.currentStatus)
                val result = fragment.mCompleteResult!!
                val rendered = result.renderResult!!
                // single() also asserts that exactly one block was found; its rect is where the
                // translation is drawn.
                val rect = result.ocrResult!!.blocks.single().rect
                val pixels = IntArray(rect.width() * rect.height())
                // Stride rect.width() copies only the block area, row after row, into pixels.
                rendered.getPixels(pixels, 0, rect.width(), rect.left, rect.top, rect.width(), rect.height())
                // The blue source text is covered; the translation is black on white.
                assertTrue(pixels.none { Color.blue(it) - Color.red(it) > 60 })
                // More than half the block must be white background; the 80 and 60 limits allow
                // for anti-aliased edges.
                assertTrue(pixels.count { it == Color.WHITE } > pixels.size / 2)
                assertTrue(pixels.count { Color.red(it) < 80 && Color.blue(it) < 80 } > 100)
            }
        } finally {
            PhotoTranslateController.setAnalyzerCompat(false)
        }
    }

    /** A recognizer for a 100×50 image whose Vision root URL is the given one. */
    private fun recognizerAt(url: String) = GoogleOcrRecognizer(object : ContextWrapper(app) {
        // Only vision_root_url is answered with the given URL; every other string still comes from
        // the app's resources.
        override fun getResources(): Resources =
            object : Resources(app.assets, app.resources.displayMetrics, app.resources.configuration) {
                override fun getString(id: Int) =
                    if (id == R.string.vision_root_url) url else super.getString(id)
            }
    }).apply { setAnalyzerState(TransParams(ThemeParams(100, 50, 0, Facing.BACK, PictureFormat.JPEG), "mk")) }

    /**
     * Blank 100×50 bitmap, the size given in ThemeParams; its pixels do not matter, since each
     * answer is fixed by the test.
     */
    private val image = Bitmap.createBitmap(100, 50, Bitmap.Config.ARGB_8888)

    @Test
    fun visionBlocksAreClampedToTheImageKeepTheirSpacesAndNeedAnArea() {
        // Block 1 overflows the image, block 2 lies inside, block 3 has no width (vertex x missing).
        val answer = """{"responses":[{"fullTextAnnotation":{"text":"ab cd\nef\ng\n","pages":[{"blocks":[
            {"boundingBox":{"vertices":[{"x":-5,"y":-3},{},{"x":150,"y":80},{}]},
             "paragraphs":[{"words":[{"symbols":[{"text":"a"},{"text":"b"}]},{"symbols":[{"text":"c"},{"text":"d"}]}]}]},
            {"boundingBox":{"vertices":[{"x":10,"y":20},{},{"x":40,"y":30},{}]},
             "paragraphs":[{"words":[{"symbols":[{"text":"e"},{"text":"f"}]}]}]},
            {"boundingBox":{"vertices":[{"y":20},{},{"y":30},{}]},
             "paragraphs":[{"words":[{"symbols":[{"text":"g"}]}]}]}]}]}}]}"""
        // Port 0 lets the system pick a free port; bound to loopback only.
        val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        // Path the recognizer requests under the root URL given to recognizerAt.
        server.createContext("/v1/images:annotate") { ex ->
            val bytes = answer.toByteArray()
            ex.responseHeaders.set("Content-Type", "application/json")
            // The length is the exact byte count, so the client reads the whole body.
            ex.sendResponseHeaders(200, bytes.size.toLong())
            ex.responseBody.use { it.write(bytes) }
        }
        server.start()
        try {
            val recognizer = recognizerAt("http://127.0.0.1:${server.address.port}/")
            val result = runBlocking { recognizer.recognize(image) }!!
            // Block 1, (-5,-3)-(150,80), is clamped to Rect(1, 1, 99, 49) inside the 100×50 image,
            // block 2 stays (10,20,40,30), and block 3, with no width, is dropped.
            assertEquals(listOf(Block("ab cd ", Rect(1, 1, 99, 49)), Block("ef ", Rect(10, 20, 40, 30))),
                result.blocks)
            // The recognizer keeps the last result, equal to the one returned.
            assertEquals(result, recognizer.getOcrResult())
        } finally {
            // In finally, so the port is freed even when an assertion fails.
            server.stop(0)
        }
    }

    @Test
    fun unreachableVisionServiceIsNetworkUnavailable() {
        // The socket is closed at once, so nothing listens on that port and the connection is
        // refused.
        val port = ServerSocket(0).use { it.localPort }
        // Failing to connect must throw NoContentException rather than return null.
        val error = assertThrows(NoContentException::class.java) {
            runBlocking { recognizerAt("http://127.0.0.1:$port/").recognize(image) }
        }
        // The message is the localised network_unavailable text.
        assertEquals(app.getString(R.string.network_unavailable), error.message)
    }

    @Test
    fun onlineOcrIsPickedOnlyForNonLatinSourcesWhileEnabled() {
        // mk goes online and en stays with the offline recognizer while online OCR is enabled.
        assertTrue(TranslatorFactory.createTranslator(app, "mk") is GoogleOcrRecognizer)
        assertTrue(TranslatorFactory.createTranslator(app, "en") is OcrRecognizer)
        // Disabled, even mk falls back to OcrRecognizer; finally enables it again for the other
        // tests.
        PhotoTranslateController.googleOcrEnable(false)
        try {
            assertTrue(TranslatorFactory.createTranslator(app, "mk") is OcrRecognizer)
        } finally {
            PhotoTranslateController.googleOcrEnable(true)
        }
    }
}

package testsupport

import android.app.Application
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.net.Uri
import android.os.Environment
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import app.ocr.permission.Permissions
import com.cylerex.PhotoTranslateController
import com.cylerex.translate.activity.CameraActivity
import com.cylerex.translate.camera.CameraFragment
import com.photo.translation.R
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowStatFs

import stubs.server.TranslationServer
import stubs.server.VisionServer
import java.io.File

/**
 * What the tests share: the stand-in servers on the ports the app's settings name, pictures of
 * printed text, and waiting for work that posts back to the main looper.
 */
object Fixtures {
    const val APP_KEY = "test-key"
    const val APP_SECRET = "test-secret"

    /**
     * by lazy starts each server on first access only, so every test may call startServers.
     */
    private val translationServer by lazy { TranslationServer(18089, APP_KEY, APP_SECRET).apply { start() } }
    private val visionServer by lazy { VisionServer(18090, "mkd").apply { start() } }

    /**
     * What the camera screen needs: its permissions granted, storage mounted with room, both
     * servers up and the language pair saved.
     */
    fun prepareCameraScreen(from: String = "en", to: String = "es") {
        val app = ApplicationProvider.getApplicationContext<Application>()
        shadowOf(app).grantPermissions(*Permissions.permissions)
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED)
        // 50,000 of 100,000 blocks free and available, which is room enough to save pictures.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100_000, 50_000, 50_000)
        startServers()
        languagePair(from, to)
    }

    /** Saves the language pair that the camera screen and the editor read. */
    fun languagePair(from: String, to: String) {
        // commit writes synchronously, so the values are stored before an activity reads them.
        ApplicationProvider.getApplicationContext<Application>().getSharedPreferences("prefer_camera", 0).edit()
            .putString("key_source_lang", from).putString("key_target_lang", to).commit()
    }

    /** The intent that shares the picture into CameraActivity, as another app sends it. */
    fun share(picture: File): Intent =
        Intent(ApplicationProvider.getApplicationContext(), CameraActivity::class.java)
            .setAction(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, Uri.fromFile(picture))

    /** Starts both servers once per test JVM and gives the app the matching key. */
    fun startServers() {
        // Reading the properties is what runs the lazy starts.
        translationServer
        visionServer
        PhotoTranslateController.serverAppKey = APP_KEY
        PhotoTranslateController.serverAppSecret = APP_SECRET
    }

    /** Black lines of text on white, one line per entry, lineHeight apart, as a bitmap. */
    fun textBitmap(vararg lines: String, width: Int = 900, textColor: Int = Color.BLACK, lineHeight: Int = 110): Bitmap {
        // Height 120 + n × lineHeight: baselines sit at 120, 230, … with one lineHeight left below
        // the last. Two lines give 340 px.
        val bitmap = Bitmap.createBitmap(width, 120 + lines.size * lineHeight, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        canvas.drawColor(Color.WHITE)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = textColor
            textSize = 56f
            typeface = Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD)
        }
        // drawText's y is the baseline, so each line's glyphs reach about textSize above it.
        lines.forEachIndexed { i, line -> canvas.drawText(line, 40f, 120f + i * lineHeight, paint) }
        return bitmap
    }

    /** The bitmap written to a temporary file, PNG or JPEG by the name's ending. */
    fun save(bitmap: Bitmap, name: String): File {
        val file = File.createTempFile("picture", name)
        // Any other ending, ".jpeg" included, is written as PNG.
        val format = if (name.endsWith(".jpg")) Bitmap.CompressFormat.JPEG else Bitmap.CompressFormat.PNG
        // The quality of 95 only affects JPEG, since PNG is lossless.
        file.outputStream().use { bitmap.compress(format, 95, it) }
        return file
    }

    /** Idles the main looper until the condition holds, failing after timeoutMs. */
    fun waitUntil(timeoutMs: Long = 60_000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!condition()) {
            // The condition is tested before the deadline, so one that already holds returns
            // without idling. A timeout throws IllegalStateException.
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idle()
            // The sleep lets background threads, such as OCR and the servers, make progress
            // between idles.
            Thread.sleep(20)
        }
    }
}

/** The camera screen's fragment. */
val CameraActivity.cameraFragment: CameraFragment
    get() = supportFragmentManager.findFragmentById(R.id.container) as CameraFragment

// Host stand-in: Robolectric plays the Android device that would start this module. Run with
// `mvn -B test -Dtest=StartHost -Dsurefire.failIfNoSpecifiedTests=false [-Dimage=FILE]`: it opens
// CameraActivity with its permissions granted, shares the image into it when one is given, prints
// the recognised and translated texts and writes a PNG of the screen to target/screen.png.
package stubs.host

import android.app.Application
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.os.Environment
import androidx.test.core.app.ApplicationProvider
import app.ocr.permission.Permissions
import com.cylerex.translate.activity.CameraActivity
import com.cylerex.translate.camera.CameraFragment
import com.photo.translation.R
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowStatFs
import testsupport.Fixtures
import java.io.File

@RunWith(RobolectricTestRunner::class)
class StartHost {

    @Test
    fun start() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        shadowOf(app).grantPermissions(*Permissions.permissions)
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED)
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100_000, 50_000, 50_000)
        Fixtures.startServers()
        app.getSharedPreferences("prefer_camera", 0).edit()
            .putString("key_source_lang", System.getProperty("from", "en"))
            .putString("key_target_lang", System.getProperty("to", "es")).commit()
        val intent = Intent(app, CameraActivity::class.java)
        val image = System.getProperty("image")
        if (!image.isNullOrEmpty()) {
            intent.setAction(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, Uri.fromFile(File(image)))
        }
        Robolectric.buildActivity(CameraActivity::class.java, intent).setup().use { controller ->
            val activity = controller.get()
            val fragment = activity.supportFragmentManager.findFragmentById(R.id.container) as CameraFragment
            if (!image.isNullOrEmpty()) {
                Fixtures.waitUntil { fragment.currentStatus != CameraFragment.STATE_TRANSLATING_GALLERY }
                val result = fragment.mCompleteResult
                if (result == null) {
                    println("Failed: " + fragment.binding.failToastText.text)
                } else {
                    println("Recognised: " + result.ocrResult?.blocks?.map { it.text })
                    println("Translated: " + result.transResponse?.result?.texts)
                }
                Fixtures.waitUntil { fragment.binding.overlay.drawable != null || result == null }
            }
            val root = activity.window.decorView
            val screen = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
            root.draw(Canvas(screen))
            File("target/screen.png").outputStream().use { screen.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("Screen written to target/screen.png")
        }
    }
}

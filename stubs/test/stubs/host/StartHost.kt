// Host stand-in: Robolectric plays the Android device that would start this module. Run with
// `mvn -B test -Dtest=StartHost -Dsurefire.failIfNoSpecifiedTests=false -Dtest.quiet=false
// [-Dimage=FILE] [-Dfrom=en -Dto=es]`: it opens
// CameraActivity with its permissions granted, shares the image into it when one is given, prints
// the recognised and translated texts and writes a PNG of the screen to target/screen.png.
package stubs.host

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.test.core.app.ApplicationProvider
import com.cylerex.translate.activity.CameraActivity
import com.cylerex.translate.camera.CameraFragment
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import testsupport.Fixtures
import testsupport.cameraFragment
import java.io.File

@RunWith(RobolectricTestRunner::class)
class StartHost {

    @Test
    fun start() {
        Fixtures.prepareCameraScreen(System.getProperty("from", "en"), System.getProperty("to", "es"))
        val image = System.getProperty("image")
        val intent = if (image.isNullOrEmpty()) {
            Intent(ApplicationProvider.getApplicationContext(), CameraActivity::class.java)
        } else {
            Fixtures.share(File(image))
        }
        Robolectric.buildActivity(CameraActivity::class.java, intent).setup().use { controller ->
            val activity = controller.get()
            val fragment = activity.cameraFragment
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

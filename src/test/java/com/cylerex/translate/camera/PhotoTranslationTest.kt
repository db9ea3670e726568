/*
 * Covers the ways an image reaches CameraFragment for translation: picked from the gallery, shared
 * in, handed over by PhotoTranslateController from a content URI, or passed straight to
 * translateImage. Each success path must recognise the two lines and translate them, and
 * awaitResult polls until the status leaves both translating states. The failure cases check the
 * message shown for a blank picture, for an unknown app key, and for the gallery button pressed
 * while offline. restoreKey puts the app key back after each test, because one test changes it.
 */
package com.cylerex.translate.camera

import android.app.Activity
import android.app.Application
import android.content.ContentUris
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.ConnectivityManager
import android.net.Uri
import android.provider.MediaStore
import android.view.View
import androidx.test.core.app.ApplicationProvider
import com.cylerex.PhotoTranslateController
import com.cylerex.translate.activity.CameraActivity
import com.photo.translation.R
import org.junit.After
import android.graphics.BitmapFactory
import com.cylerex.translate.ocr.datasource.CompleteResult
import com.otaliastudios.cameraview.controls.Facing
import com.otaliastudios.cameraview.controls.PictureFormat
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import ui.config.ThemeParams
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import com.cylerex.translate.ocr.result.CompleteTransfer
import com.cylerex.translate.ocr.result.ContrastActivity

import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import testsupport.Fixtures
import testsupport.cameraFragment

@RunWith(RobolectricTestRunner::class)
class PhotoTranslationTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()

    @Before
    fun setUp() {
        Fixtures.prepareCameraScreen()
    }

    @After
    fun restoreKey() {
        // An @After method runs even when the test fails, so a changed key cannot leak into later
        // tests.
        PhotoTranslateController.serverAppKey = Fixtures.APP_KEY
    }

    /**
     * The default picture has two lines at normal spacing, which recognition reads as two separate
     * blocks.
     */
    private fun picture(bitmap: Bitmap = Fixtures.textBitmap("Hello world", "Good morning")) =
        Fixtures.save(bitmap, ".png")

    private fun launch(intent: Intent = Intent(app, CameraActivity::class.java)) =
        Robolectric.buildActivity(CameraActivity::class.java, intent).setup()

    /** Waits for the translation that the fragment runs, then returns its status. */
    private fun CameraFragment.awaitResult(): Int {
        // Waiting out both translating states means the status returned is a result, either
        // success or failure.
        Fixtures.waitUntil {
            currentStatus != CameraFragment.STATE_TRANSLATING_GALLERY &&
                currentStatus != CameraFragment.STATE_TRANSLATING_CAMERA
        }
        return currentStatus
    }

    private fun CameraFragment.assertTranslated() {
        assertEquals(CameraFragment.STATE_RESULT_FROM_GALLERY_SUCCESS, awaitResult())
        val result = mCompleteResult!!
        assertEquals(listOf("Hello world", "Good morning"), result.ocrResult!!.blocks.map { it.text })
        assertEquals(listOf("Hola Mundo", "Buenos días"), result.transResponse!!.result!!.texts)
        // The overlay's drawable is waited for separately from the status.
        Fixtures.waitUntil { binding.overlay.drawable != null }
        assertEquals(View.VISIBLE, binding.overlay.visibility)
    }

    @Test
    fun galleryImageIsTranslatedAndControlButtonReturnsToCamera() {
        launch().use { controller ->
            val fragment = controller.get().cameraFragment
            fragment.binding.ivSelectImage.performClick()
            // The gallery button must start a pick for a result, and the test answers it itself
            // with a file URI.
            val pick = shadowOf(controller.get()).nextStartedActivityForResult
            assertEquals(Intent.ACTION_PICK, pick.intent.action)
            shadowOf(controller.get()).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picture())))
            fragment.assertTranslated()

            // One press from a success returns to the camera and hides the overlay.
            fragment.binding.btnControl.performClick()
            assertEquals(CameraFragment.STATE_CAMERA, fragment.currentStatus)
            assertEquals(View.GONE, fragment.binding.overlay.visibility)
        }
    }

    @Test
    fun sharedImageIsTranslated() {
        val intent = Fixtures.share(picture())
        launch(intent).use { controller ->
            val fragment = controller.get().cameraFragment
            fragment.assertTranslated()
            // After a success the torch selector is the contrast button.
            fragment.binding.torchSelector.performClick()
            val contrast = shadowOf(app).nextStartedActivity
            assertEquals(ContrastActivity::class.java.name, contrast.component!!.className)
            // The binder must carry the very same result instance.
            assertSame(fragment.mCompleteResult, (contrast.extras!!.getBinder("complete_result") as CompleteTransfer).completeResult)
        }

    }

    @Test
    fun aBlockOfTwoLinesIsReadAsOneLineAndTheCallersBitmapIsKept() {
        // Decoded from a file the bitmap is immutable, so the upright rotation hands back this one.
        val picture = BitmapFactory.decodeFile(picture(Fixtures.textBitmap("Good morning", "my friend", lineHeight = 70)).path)
        launch().use { controller ->
            val fragment = controller.get().cameraFragment
            // No capture runs here, so the metadata is set by hand: the bitmap's own size,
            // rotation 0, the back camera and JPEG.
            fragment.mMetadata = ThemeParams(picture.width, picture.height, 0, Facing.BACK, PictureFormat.JPEG)
            var result: Result<CompleteResult>? = null
            // observeForever needs no lifecycle owner. The observer stores the value it receives,
            // and the wait below polls for it.
            fragment.translateImage(picture, "en", "es")!!.observeForever { result = it }
            Fixtures.waitUntil { result != null }
            assertEquals(listOf("Good morning my friend"), result!!.getOrThrow().ocrResult!!.blocks.map { it.text })
            // The caller's bitmap must survive the translation without being recycled.
            assertFalse(picture.isRecycled)
        }
    }

    @Test
    fun screenshotIsTranslatedAndFinishingItClosesTheScreen() {
        val file = Fixtures.save(Fixtures.textBitmap("Hello world", "Good morning"), ".png")
        // Id 7 matches the id passed to startTranslateFromUri, and the registered supplier serves
        // the saved file's bytes for that URI.
        val uri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 7)
        shadowOf(app.contentResolver).registerInputStreamSupplier(uri) { file.inputStream() }
        PhotoTranslateController.startTranslateFromUri(app, file.path, 7)
        // startTranslateFromUri starts an activity, and its intent is taken back and used to build
        // the screen under test.
        launch(shadowOf(app).nextStartedActivity).use { controller ->
            controller.get().cameraFragment.assertTranslated()
            controller.get().cameraFragment.binding.ivFinish.performClick()
            assertTrue(controller.get().isFinishing)
        }
    }

    @Test
    fun failuresShowTheirMessage() {
        // The colour -1 is opaque white, so the picture holds no text at all.
        val blank = Bitmap.createBitmap(600, 300, Bitmap.Config.ARGB_8888).apply { eraseColor(-1) }
        val noText = Fixtures.share(picture(blank))
        launch(noText).use { controller ->
            val fragment = controller.get().cameraFragment
            assertEquals(CameraFragment.STATE_RESULT_FROM_GALLERY_FAIL, fragment.awaitResult())
            assertEquals(app.getString(R.string.no_content_identified), fragment.binding.failToastText.text)
            // A failed recognition leaves no result stored.
            assertNull(fragment.mCompleteResult)
        }

        // With an unknown key the translation is refused, which shows translate_fail rather than
        // the no-content message.
        PhotoTranslateController.serverAppKey = "unknown-key"
        val refused = Fixtures.share(picture())
        launch(refused).use { controller ->
            val fragment = controller.get().cameraFragment
            assertEquals(CameraFragment.STATE_RESULT_FROM_GALLERY_FAIL, fragment.awaitResult())
            assertEquals(app.getString(R.string.translate_fail), fragment.binding.failToastText.text)
        }
    }

    @Test
    fun offlineGalleryButtonShowsNetworkUnavailable() {
        val connectivity = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // With no active network info, the gallery button must show a notice instead of opening
        // the picker.
        shadowOf(connectivity).setActiveNetworkInfo(null)
        launch().use { controller ->
            controller.get().cameraFragment.binding.ivSelectImage.performClick()
            shadowOf(android.os.Looper.getMainLooper()).idle()
            assertNull(shadowOf(controller.get()).nextStartedActivityForResult)

            val snackbar = controller.get().window.decorView
                .findViewById<android.widget.TextView>(com.google.android.material.R.id.snackbar_text)
            assertEquals(app.getString(R.string.network_unavailable), snackbar.text.toString())
        }
    }
}

/*
 * Checks how the camera screen's language pair is picked, swapped, stored and acted on. Each
 * launch first sets a pair through Fixtures. choose opens the bottom-sheet picker from a label,
 * drags both wheels and submits, and the tests then read the labels, the stored preferences and
 * the fragment's status. On a shown gallery result a new target reuses the stored recognition,
 * while a new source recognises the image again. Going offline changes only the labels and shows a
 * notice.
 */
package com.cylerex.translate.camera

import android.app.Application
import android.content.Context
import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.net.ConnectivityManager
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import app.ocr.photo.transform.LanguageOption
import com.cylerex.translate.activity.CameraActivity
import com.cylerex.translate.base.view.wheel.WheelView
import com.cylerex.translate.base.view.wheel.dragTo
import com.cylerex.translate.ocr.datasource.CompleteResult
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.photo.translation.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowNetworkCapabilities
import testsupport.Fixtures
import testsupport.cameraFragment
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class LanguagePickerTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * The screen stores its pair in these preferences, under key_source_lang and key_target_lang.
     */
    private val prefs = app.getSharedPreferences("prefer_camera", Context.MODE_PRIVATE)

    @Before
    fun setUp() {
        Fixtures.prepareCameraScreen()
    }

    /**
     * The pair is set inside also, between building the activity and calling setup, so it is in
     * place before the activity is created.
     */
    private fun launch(source: String, target: String, intent: Intent? = null) = Robolectric
        .buildActivity(CameraActivity::class.java, intent).also { Fixtures.languagePair(source, target) }.setup()

    private fun CameraActivity.labels() =
        listOf(findViewById<TextView>(R.id.tv_source_language).text, findViewById<TextView>(R.id.tv_target_language).text)

    /** Taps [label], drags the two wheels to the tags and submits. */
    private fun CameraActivity.choose(label: Int, source: String, target: String) {
        findViewById<View>(label).performClick()
        // Idling the main looper runs the work the click posted, so the dialog is already showing
        // when getLatestDialog looks for it.
        shadowOf(Looper.getMainLooper()).idle()
        val dialog = ShadowDialog.getLatestDialog() as BottomSheetDialog
        for ((id, tag) in listOf(R.id.np_source_picker to source, R.id.np_target_picker to target)) {
            val wheel = dialog.findViewById<WheelView>(id)!!
            // This scans indexes from 0 for the first item whose tag matches, then drags there
            // relative to the current selection. For example, with the tag at index 3 and item 1
            // selected, the wheel moves two items forward.
            wheel.dragTo(generateSequence(0) { it + 1 }.first { (wheel.getItem(it) as LanguageOption).languageTag == tag })
        }
        dialog.findViewById<View>(R.id.submit_language)!!.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // Submitting must close the sheet, because later steps look up views in the activity
        // rather than in the dialog.
        assertFalse(dialog.isShowing)
    }

    @Test
    fun chosenPairIsShownSavedAndReadBack() {
        // The picker is opened from the source label, but both wheels are set, so one submit
        // changes the whole pair.
        launch("en", "en").use { it.get().choose(R.id.tv_source_language, "de", "es") }
        assertEquals("de", prefs.getString("key_source_lang", null))
        assertEquals("es", prefs.getString("key_target_lang", null))
        launch("de", "es").use { assertEquals(listOf("German", "Spanish"), it.get().labels()) }
    }

    @Test
    fun exchangeSwapsThePair() {
        launch("en", "es").use { controller ->
            controller.get().findViewById<View>(R.id.iv_exchange).performClick()
            shadowOf(Looper.getMainLooper()).idle()
            assertEquals(listOf("Spanish", "English"), controller.get().labels())
            assertEquals("es", prefs.getString("key_source_lang", null))
            assertEquals("en", prefs.getString("key_target_lang", null))
        }
    }

    private fun share(vararg lines: String) = Fixtures.share(Fixtures.save(Fixtures.textBitmap(*lines), ".png"))

    @Test
    fun newPairOnAResultTranslatesTheImageAgain() {
        launch("en", "en", share("Hello world", "Good morning")).use { controller ->
            val activity = controller.get()
            val fragment = activity.cameraFragment
            // Each pass must end in gallery success with the overlay shown. The overlay must hold
            // the same bitmap as the result's render and cover the preview's display rect.
            fun waitForResult(): CompleteResult {
                Fixtures.waitUntil { fragment.currentStatus != CameraFragment.STATE_TRANSLATING_GALLERY }
                assertEquals(CameraFragment.STATE_RESULT_FROM_GALLERY_SUCCESS, fragment.currentStatus)
                val overlay = fragment.binding.overlay
                val result = fragment.mCompleteResult!!
                assertTrue(overlay.isShown)
                assertTrue((overlay.drawable as BitmapDrawable).bitmap.sameAs(result.renderResult))
                assertEquals(fragment.binding.ivPreview.displayRect, overlay.displayRect)
                return result
            }
            val first = waitForResult()

            // Same source, new target: the stored recognition is translated again
            activity.choose(R.id.tv_target_language, "en", "es")
            val retranslated = waitForResult()
            // This checks for the same instance, not just an equal one, which proves the
            // recognition did not run again.
            assertSame(first.ocrResult, retranslated.ocrResult)
            assertEquals(listOf("Hola Mundo", "Buenos días"), retranslated.transResponse!!.result!!.texts)

            // New source: the image is recognised again
            activity.choose(R.id.language_selector, "es", "en")
            val again = waitForResult()
            assertNotSame(first.ocrResult, again.ocrResult)
            assertEquals(listOf("es", "en"), listOf(again.sourceLanguage, again.targetLanguage))

            // Offline: nothing changes but a notice
            val cm = app.getSystemService(ConnectivityManager::class.java)
            // An empty capabilities object leaves the active network with no connection.
            shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, ShadowNetworkCapabilities.newInstance())
            activity.choose(R.id.tv_source_language, "en", "es")
            // The labels still take the new pair even though no new translation runs.
            assertEquals(listOf("Spanish", "English"), activity.labels())
            assertEquals(CameraFragment.STATE_RESULT_FROM_GALLERY_SUCCESS, fragment.currentStatus)
            assertEquals(app.getString(R.string.network_unavailable),
                activity.findViewById<TextView>(com.google.android.material.R.id.snackbar_text).text)
        }
    }

    @Test
    fun newPairAfterAPassWithNoTextShowsNoContentAtOnce() {
        launch("en", "es", share()).use { controller ->
            val fragment = controller.get().cameraFragment
            Fixtures.waitUntil { fragment.currentStatus != CameraFragment.STATE_TRANSLATING_GALLERY }
            // Three seconds of main-looper time let the notice from the first pass hide, so the
            // toast checked below comes from the new choice.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3)) // the first notice hides
            controller.get().choose(R.id.tv_source_language, "en", "en")
            // Because the first pass recognised no text, the new pair fails at once and no
            // progress is shown.
            assertEquals(CameraFragment.STATE_RESULT_FROM_GALLERY_FAIL, fragment.currentStatus)
            assertEquals(View.VISIBLE, fragment.binding.failToast.visibility)
            assertEquals(app.getString(R.string.no_content_identified), fragment.binding.failToastText.text)
            assertEquals(View.GONE, fragment.binding.progress.visibility)
        }
    }
}

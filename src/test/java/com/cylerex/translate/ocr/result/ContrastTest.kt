/*
 * Tests the contrast screens, which show a CompleteResult's recognised blocks beside their
 * translations. Results travel between screens as a CompleteTransfer binder stored under
 * complete_result, so the same instance arrives on the other side. ContrastActivity lists rows and
 * copies them. ContrastEditActivity shows both sides as text, copies each side, translates edited
 * source through the Fixtures servers, and reports a refusal or a lost network with a toast.
 */
package com.cylerex.translate.ocr.result

import android.app.Activity
import android.app.Application
import android.content.ClipboardManager
import android.content.Intent
import android.graphics.Rect
import android.net.ConnectivityManager
import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.ImageButton
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.test.core.app.ApplicationProvider
import app.translate.contrast.ContrastAdapter
import com.cylerex.translate.network.Result
import com.cylerex.translate.network.TransResponse
import com.cylerex.translate.ocr.datasource.CompleteResult
import com.google.android.material.appbar.MaterialToolbar
import com.photo.translation.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowToast
import testsupport.Fixtures

@RunWith(RobolectricTestRunner::class)
class ContrastTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()

    /**
     * Every block gets an empty rect, and the translation is always the same two lines, so the
     * number of blocks alone decides how the lists line up.
     */
    private fun result(vararg blocks: String) = CompleteResult("en", "es",
        OcrResult(blocks.map { Block(it, Rect()) }),
        TransResponse(result = Result(listOf("La casa roja", "Buenos días"))))

    /**
     * Reads the first item of the clipboard's primary clip as text.
     */
    private fun clip() = app.getSystemService(ClipboardManager::class.java).primaryClip!!.getItemAt(0).text.toString()

    /**
     * This checks only the latest toast, so the number of earlier toasts is checked separately
     * with shownToastCount.
     */
    private fun toast(id: Int) = assertEquals(app.getString(id), ShadowToast.getTextOfLatestToast())

    /** The extras as CameraFragment's contrast button and ContrastSentenceFragment's menu hand them over. */
    private fun intent(activity: Class<out Activity>, result: CompleteResult) = Intent(app, activity)
        .putExtras(Bundle().apply { putBinder("complete_result", CompleteTransfer(result)) })

    @Test
    fun listPairsBlocksWithTranslationsCopiesARowAndOpensTheEditor() {
        val result = result("The red house", "Good morning")
        Robolectric.buildActivity(ContrastActivity::class.java, intent(ContrastActivity::class.java, result)).setup().use { c ->
            val list = c.get().findViewById<RecyclerView>(R.id.contrast)
            // Two blocks and two translations give two rows.
            assertEquals(2, list.childCount)
            val row = list.getChildAt(1)
            assertEquals("Good morning", row.findViewById<TextView>(R.id.source).text.toString())
            assertEquals("Buenos días", row.findViewById<TextView>(R.id.target).text.toString())
            row.findViewById<View>(R.id.ic_copy).performClick()
            // Copying a row joins its source and its target with a space.
            assertEquals("Good morning Buenos días", clip())
            toast(R.string.copied_toast_contrast)

            c.get().findViewById<View>(R.id.menu).performClick()
            val next = shadowOf(c.get()).nextStartedActivity
            assertEquals(ContrastEditActivity::class.java.name, next.component!!.className)
            assertSame(result, (next.extras!!.getBinder("complete_result") as CompleteTransfer).completeResult)
        }
    }

    @Test
    fun adapterRowsAreTheShorterList() {
        // Three blocks against two translations give two rows, and a result with no translation
        // gives none.
        assertEquals(2, ContrastAdapter(result("The red house", "Good morning", "Thanks")).itemCount)
        assertEquals(0, ContrastAdapter(result("Thanks").apply { transResponse = null }).itemCount)
    }

    /** Opens the editor on two blocks with the languages en to [target]. */
    private fun editor(target: String = "es", test: (Activity) -> Unit) {
        // The pair en to target is set before the editor is built, so the screen starts with that
        // pair.
        Fixtures.languagePair("en", target)
        val intent = intent(ContrastEditActivity::class.java, result("The red house", "Good morning"))
        Robolectric.buildActivity(ContrastEditActivity::class.java, intent).setup().use { test(it.get()) }
    }

    /** Types [lines] as the source, presses translate and waits for the answer; the target text. */
    private fun Activity.translate(lines: String): String {
        Fixtures.startServers()
        findViewById<EditText>(R.id.source_edit).setText(lines)
        findViewById<View>(R.id.contrast_edit).performClick()
        // The progress bar going back to GONE marks the end of the request, whether it succeeded
        // or failed.
        Fixtures.waitUntil { findViewById<View>(R.id.loading_progress_bar).visibility == View.GONE }
        return findViewById<TextView>(R.id.target_text).text.toString()
    }

    @Test
    fun editorShowsBothSidesCopiesEachTranslatesAgainAndCloses() = editor { activity ->
        assertEquals("The red house\nGood morning", activity.findViewById<EditText>(R.id.source_edit).text.toString())
        // Both fields start from the handed-over result, with one block or one translation per
        // line.
        assertEquals("La casa roja\nBuenos días", activity.findViewById<TextView>(R.id.target_text).text.toString())
        activity.findViewById<View>(R.id.source_copy).performClick()
        assertEquals("The red house\nGood morning", clip())
        toast(R.string.copied_toast_contrast)
        activity.findViewById<View>(R.id.target_copy).performClick()
        assertEquals("La casa roja\nBuenos días", clip())
        // The two copies showed two toasts, and the successful translation below adds none.
        assertEquals(2, ShadowToast.shownToastCount())

        // The lines are translated in their new order rather than matched to the old result.
        assertEquals("Buenos días\nLa casa roja", activity.translate("Good morning\nThe red house"))
        assertEquals(2, ShadowToast.shownToastCount())
        // Now the edit icon: it focuses the field, and the focused field's button translates.
        activity.findViewById<View>(R.id.contrast_edit).performClick()
        assertEquals("La casa roja", activity.translate("The red house"))
        val toolbar = activity.findViewById<MaterialToolbar>(R.id.toolbar)
        (0 until toolbar.childCount).map(toolbar::getChildAt).first { it is ImageButton }.performClick()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun emptyFieldDisablesTranslate() = editor { activity ->
        activity.findViewById<EditText>(R.id.source_edit).setText("")
        assertFalse(activity.findViewById<View>(R.id.contrast_edit).isEnabled)
    }

    @Test
    fun refusedTranslationToastsFailure() = editor(target = "ja") { activity ->
        assertEquals("La casa roja\nBuenos días", activity.translate("Good morning"))
        toast(R.string.translate_fail)
    }

    @Test
    fun offlineToastsNetworkUnavailable() {
        val cm = app.getSystemService(ConnectivityManager::class.java)
        // Empty capabilities on the active network leave it with no connection before the editor
        // opens.
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, ShadowNetworkCapabilities.newInstance())
        editor { activity ->
            assertEquals("Buenos días", activity.translate("Good morning"))
            toast(R.string.network_unavailable)
        }
    }
}

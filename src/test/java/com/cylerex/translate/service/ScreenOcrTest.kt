/*
 * Drives screen OCR through PhotoTranslateController's static entry points against a plain
 * activity that shows a bitmap of two printed lines. A capture made without a recognition service
 * starts ScreenRecordActivity. consent() walks through its alert and the system screen-capture
 * request: a cancelled alert or a refused request leaves the Listener not ready, and a granted one
 * leads to onRecognizeServiceReady. The touch helpers send synthetic MotionEvents with rising
 * timestamps, so a drag followed by repeated moves at one point reads as a rest. The Listener
 * collects the confirmed areas, translations and failures that the assertions read. The controller
 * is reached statically, so @After tears its service down whenever captureManager is set.
 */
package com.cylerex.translate.service

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.media.projection.MediaProjectionManager
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import androidx.test.core.app.ApplicationProvider
import app.translate.ocr.capture.CaptureResult
import app.translate.ocr.capture.CaptureTransResult
import app.translate.ocr.capture.ScreenOcrController
import com.cylerex.PhotoTranslateController
import com.cylerex.translate.activity.ScreenRecordActivity
import com.photo.translation.R
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import testsupport.Fixtures

/** Screen OCR as a host app uses it, over an activity that shows two lines of printed text. */
@RunWith(RobolectricTestRunner::class)
class ScreenOcrTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * Event time of the last synthetic touch. JUnit builds a new instance for each test, so this
     * restarts at 0, and each touch() moves it on by 200 ms.
     */
    private var time = 0L
    /**
     * Set in showText(). aBlockWithoutReadableTextIsReportedAsFailed replaces its content with a
     * picture of squares before it connects.
     */
    private lateinit var screen: Activity

    /**
     * Records each callback so that the tests can poll the results from inside waitUntil.
     */
    class Listener : PhotoTranslateController.TextRecognizeListener {
        var ready = false
        val confirmed = mutableListOf<Rect>()
        /**
         * Keyed by the callback's index, so a second result for the same index replaces the first.
         */
        val recognized = mutableMapOf<Int, CaptureTransResult>()
        val failed = mutableListOf<Rect>()
        override fun onRecognizeServiceReady() { ready = true }
        override fun onRecognized(index: Int, result: CaptureTransResult) { recognized[index] = result }
        override fun onRecognizedFail(rect: Rect) { failed += rect }
        override fun onAreaConfirmed(rect: Rect) { confirmed += rect }
        /**
         * English to Spanish, which the expected "Hola Mundo" and "Buenos días" depend on.
         */
        override val transSourceLanguage = "en"
        override val transTargetLanguage = "es"
    }

    @Before
    fun showText() {
        // Robolectric then creates RecordService for the app's own bindService and hands on its binder
        System.setProperty("robolectric.bindRealServices", "true")
        // Gives a 900 by 1600 portrait screen, the size and orientation that the capture test
        // expects from the screenshot.
        RuntimeEnvironment.setQualifiers("w900dp-h1600dp")
        // Starts the local translation and vision servers once per JVM and gives the controller
        // their key and secret.
        Fixtures.startServers()
        screen = Robolectric.buildActivity(Activity::class.java).setup().get()
        // The bitmap is 900 wide and 340 tall (120 plus two lines of 110), with its baselines at y
        // 120 and y 230.
        screen.setContentView(ImageView(app).apply { setImageBitmap(Fixtures.textBitmap("Hello world", "Good morning")) })
    }

    @After
    fun destroyService() {
        // Tests that never got consent, such as the 15 px test, have no capture manager, so
        // teardown is skipped for them.
        if (PhotoTranslateController.captureManager != null) PhotoTranslateController.destroyRecognizeService()
    }

    /** Answers the consent screen that the last capture started: confirms the alert, then the system asks. */
    private fun consent(resultCode: Int = Activity.RESULT_OK, data: Intent? = Intent()) {
        // nextStartedActivity takes the entry off the queue, so each consent() answers exactly the
        // one capture that was started before it.
        val started = shadowOf(app).nextStartedActivity
        assertEquals(ScreenRecordActivity::class.java.name, started.component!!.className)
        // Built from the started intent, so the activity sees the same extras that the controller
        // put in.
        Robolectric.buildActivity(ScreenRecordActivity::class.java, started).setup().use { controller ->
            val activity = controller.get()
            // Confirming the alert must start the system's screen-capture request. The component
            // check below ties that request to what createScreenCaptureIntent() would launch.
            activity.findViewById<View>(R.id.confirm).performClick()
            val request = shadowOf(activity).nextStartedActivityForResult.intent
            val system = app.getSystemService(MediaProjectionManager::class.java).createScreenCaptureIntent()
            assertEquals(system.component, request.component)
            // Feeds back the chosen answer. The activity must finish whether the system granted or
            // refused.
            shadowOf(activity).receiveResult(request, resultCode, data)
            assertTrue(activity.isFinishing)
        }
    }

    /**
     * The first capture without a service returns no screenshot and asks for consent. After
     * consent is granted, this waits until the service reports ready, then returns the listener.
     */
    private fun connect() = Listener().also { listener ->
        PhotoTranslateController.setTextRecognizeListener(listener)
        assertNull(PhotoTranslateController.captureFrameSync(app).screenshot)
        consent()
        Fixtures.waitUntil { listener.ready }
    }

    private fun touch(action: Int, x: Int, y: Int) {
        time += 200
        // Down time and meta state stay 0; only the event time advances, by 200 ms per call.
        val event = MotionEvent.obtain(0, time, action, x.toFloat(), y.toFloat(), 0)
        PhotoTranslateController.delegateRecTouchEvent(app, event)
        // The event is recycled right after delivery, so delegateRecTouchEvent must be finished
        // with it when it returns.
        event.recycle()
    }

    /**
     * Each poll sends another move at the same point, 200 ms later, and idles the main looper,
     * until done() holds or 60 s have passed.
     */
    private fun restUntil(x: Int, y: Int, done: () -> Boolean) =
        Fixtures.waitUntil { touch(MotionEvent.ACTION_MOVE, x, y); done() }

    /** Drags down the screen, which takes a capture, then rests at (x, y) until an area is confirmed. */
    private fun dragAndRestAt(x: Int, y: Int, listener: Listener) {
        // This 200 px downward move, far past the 15 px threshold tested below, starts the
        // capture.
        touch(MotionEvent.ACTION_DOWN, 450, 100)
        touch(MotionEvent.ACTION_MOVE, 450, 300)
        restUntil(x, y) { listener.confirmed.isNotEmpty() }
    }

    @Test
    fun firstCaptureAsksForConsentAndBindsTheRecordService() {
        val listener = Listener()
        PhotoTranslateController.setTextRecognizeListener(listener)
        // Without a service, the capture returns at once with no screenshot and starts the consent
        // screen.
        assertNull(PhotoTranslateController.captureFrameSync(app).screenshot)
        val started = shadowOf(app).nextStartedActivity
        Robolectric.buildActivity(ScreenRecordActivity::class.java, started).setup().use { controller ->
            controller.get().findViewById<View>(R.id.cancel).performClick()
            assertTrue(controller.get().isFinishing)
        }
        PhotoTranslateController.captureFrameSync(app)
        // The system refuses with RESULT_CANCELED and no data. Even after the main looper is
        // idled, the service has not reported ready.
        consent(Activity.RESULT_CANCELED, null)
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(listener.ready)

        // Only this third round, which is granted, brings the service up.
        PhotoTranslateController.captureFrameSync(app)
        consent()
        Fixtures.waitUntil { listener.ready }
    }

    @Test
    fun captureReturnsThePortraitScreenWithMergedTextBlocks() {
        connect()
        val result = PhotoTranslateController.captureFrameSync(app)
        assertEquals(Configuration.ORIENTATION_PORTRAIT, result.orientation)
        assertEquals(900 to 1600, result.screenshot!!.width to result.screenshot!!.height)
        // The two printed lines must come back as exactly two blocks, with the hello line first.
        val (hello, morning) = result.blockRects!!.also { assertEquals(2, it.size) }
        // The first block ends at or above the point where the second begins, so padding and
        // merging did not join the two lines.
        assertTrue(hello.bottom <= morning.top)
    }

    @Test
    fun theBlockUnderAPointIsRecognized() {
        connect()
        val result = PhotoTranslateController.captureFrameSync(app)
        val block = result.blockRects!![0]
        // Runs on Dispatchers.IO because waitUntil must keep idling the main looper, where the
        // recognizer's task listeners are delivered. Blocking the test thread would stop that
        // idling.
        val hello = CoroutineScope(Dispatchers.IO).async {
            PhotoTranslateController.doTextRecognize(block.centerX(), block.centerY(), result, "en")
        }
        Fixtures.waitUntil { hello.isCompleted }
        // Only the block under the point is recognized, not the whole screenshot.
        assertEquals(listOf("Hello world"), runBlocking { hello.await() }!!.blocks.map { it.text })
        // A point outside every block yields null. This call completes under runBlocking, so it
        // does not wait on the main looper.
        assertNull(runBlocking { PhotoTranslateController.doTextRecognize(5, 5, result, "en") })
        assertThrows(IllegalStateException::class.java) {
            // A result built from an orientation alone makes doTextRecognize throw an
            // IllegalStateException.
            runBlocking { PhotoTranslateController.doTextRecognize(5, 5, CaptureResult(Configuration.ORIENTATION_LANDSCAPE), "en") }
        }
    }

    @Test
    fun restingOverABlockAfterADragTranslatesIt() {
        val listener = connect()
        // The point (150, 730) lies in the first line's block. The later point at y 840 is 110
        // lower, exactly one lineHeight.
        dragAndRestAt(150, 730, listener)
        Fixtures.waitUntil { listener.recognized.isNotEmpty() }
        val selection = listener.recognized.getValue(0)
        // The confirmed area is the capture's own first block rect, not a box around the touch
        // point.
        assertEquals(selection.captureResult.blockRects!![0], listener.confirmed.single())
        assertEquals(listOf("Hola Mundo"), selection.transMap!![0]!!.result!!.texts)

        // a rest outside every block confirms nothing; a rest over the other block translates it
        repeat(3) { touch(MotionEvent.ACTION_MOVE, 450, 1400) }
        // Three moves at (450, 1400), below both lines, add no confirmed area.
        assertEquals(1, listener.confirmed.size)
        // Resting over the second line produces the result for index 1.
        restUntil(150, 840) { listener.recognized.size == 2 }
        assertEquals(selection.captureResult.blockRects!![1], listener.confirmed[1])
        // Read through the result delivered for index 0, whose transMap now also holds the second
        // block's translation.
        assertEquals(listOf("Buenos días"), selection.transMap!![1]!!.result!!.texts)
        // Lifting the finger ends the gesture.
        touch(MotionEvent.ACTION_UP, 150, 840)
    }

    @Test
    fun aBlockWithoutReadableTextIsReportedAsFailed() {
        // A 900 by 200 white picture with eight black 30 by 40 squares spanning x 40 to 420 and y
        // 80 to 120: shapes with no letters.
        val squares = Bitmap.createBitmap(900, 200, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.WHITE) }
        repeat(8) { Canvas(squares).drawRect(40f + it * 50, 80f, 70f + it * 50, 120f, Paint()) }
        screen.setContentView(ImageView(app).apply { setImageBitmap(squares) })
        val listener = connect()
        // The point (240, 800) rests over the row of squares.
        dragAndRestAt(240, 800, listener)
        Fixtures.waitUntil { listener.failed.isNotEmpty() }
        // Every confirmed area comes back as failed, in the same order, and nothing reaches
        // onRecognized.
        assertEquals(listener.confirmed, listener.failed)
        assertTrue(listener.recognized.isEmpty())
    }

    @Test
    fun destroyingTheServiceMakesTheNextCaptureAskAgain() {
        connect()
        PhotoTranslateController.destroyRecognizeService()
        // Destroying the service clears captureManager, so the next connect() again sees a null
        // screenshot and goes through consent.
        assertNull(PhotoTranslateController.captureManager)
        connect()
        // The rebuilt service still finds both lines.
        assertEquals(2, PhotoTranslateController.captureFrameSync(app).blockRects!!.size)
    }

    @Test
    fun withoutServiceOnlyAMoveOfMoreThan15pxStartsACapture() {
        touch(MotionEvent.ACTION_DOWN, 100, 100)
        // Measured from the down point (100, 100), this move is 9 across and 12 down, a distance
        // of exactly 15, and it starts nothing.
        touch(MotionEvent.ACTION_MOVE, 109, 112)
        assertNull(shadowOf(app).nextStartedActivity)
        // This point is 16 px from the down point and starts ScreenRecordActivity. From the
        // previous move it is only about 13.9 px away, so the distance is counted from the down
        // point.
        touch(MotionEvent.ACTION_MOVE, 116, 100)
        assertEquals(ScreenRecordActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
    }

    @Test
    fun mergeOverlappingAreasPadsClampsAndMergesOverlapsOnly() {
        val rects = listOf(Rect(10, 10, 50, 30), Rect(60, 10, 100, 30), Rect(20, 20, 40, 35),
            Rect(124, 12, 130, 20), Rect(150, 60, 190, 95))
        // Orientation 1 is Configuration.ORIENTATION_PORTRAIT.
        val result = CaptureResult(1, Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888), rects)
        // Rewrites result.blockRects in place.
        ScreenOcrController(app).mergeOverlappingAreas(result)
        // Each input is grown by 12 px per side and clipped to the 200 by 100 bitmap.
        // (10,10,50,30) becomes (0,0,62,42) and merges with (48,0,112,42) and (8,8,52,47) into
        // (0,0,112,47). (124,12,130,20) becomes (112,0,142,32), which only shares the edge x 112
        // and stays separate. (150,60,190,95) becomes (138,48,200,100), which overlaps that box in
        // x but not in y.
        assertEquals(listOf(Rect(0, 0, 112, 47), Rect(112, 0, 142, 32), Rect(138, 48, 200, 100)), result.blockRects)
    }
}

/*
 * Exercises the capture path of CameraFragment from end to end. A picture file is handed to
 * ShadowCameraView through a system property, the control button is pressed, and the test waits
 * for the fragment to leave STATE_TRANSLATING_CAMERA. The checks then follow the control button,
 * the torch selector and the back press as they move the fragment between its camera, success and
 * failure states. They also check that the flash is parked off while a result is shown and
 * restored on return to the camera.
 */
package com.cylerex.translate.camera

import android.view.View
import com.cylerex.translate.activity.CameraActivity
import com.otaliastudios.cameraview.ShadowCameraView
import com.otaliastudios.cameraview.controls.Engine
import com.otaliastudios.cameraview.controls.Flash
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import testsupport.Fixtures
import testsupport.cameraFragment

@RunWith(RobolectricTestRunner::class)
class CameraCaptureTest {

    @Before
    fun setUp() {
        Fixtures.prepareCameraScreen()
    }

    /** The camera's buttons ignore a second press within 500 ms. */
    private fun laterPress(view: View) {
        // Sleeping 600 ms clears the 500 ms window, so every press made through here counts, even
        // one right after an earlier press.
        Thread.sleep(600)
        view.performClick()
    }

    /** Points the camera at a picture of the given lines and presses the control button. */
    private fun capture(fragment: CameraFragment, vararg lines: String) {
        val picture = Fixtures.save(Fixtures.textBitmap(*lines), ".jpg")
        // The shadow takes the picture for a capture from this property, so it has to be set
        // before the press.
        System.setProperty(ShadowCameraView.PICTURE_PROPERTY, picture.path)
        laterPress(fragment.binding.btnControl)
        // This blocks until the status changes to either success or failure, so callers must check
        // which one it was.
        Fixtures.waitUntil { fragment.currentStatus != CameraFragment.STATE_TRANSLATING_CAMERA }
    }

    @Test
    fun capturedPictureIsTranslatedAndTheControlButtonReturnsToTheCamera() {
        Robolectric.buildActivity(CameraActivity::class.java).setup().use { controller ->
            val fragment = controller.get().cameraFragment
            val binding = fragment.binding
            assertEquals(Engine.CAMERA2, binding.previewContainer.engine)
            // The torch is switched on before capturing, to show that a result turns it off and
            // that going back to the camera turns it on again.
            binding.torchSelector.performClick()
            capture(fragment, "Hello world")

            assertEquals(CameraFragment.STATE_RESULT_FROM_CAMERA_SUCCESS, fragment.currentStatus)
            assertTrue(fragment.mCompleteResult!!.transResponse!!.result!!.texts!!.joinToString().contains("Hola"))
            Fixtures.waitUntil { binding.overlay.drawable != null }
            assertEquals(View.VISIBLE, binding.overlay.visibility)
            assertEquals(Flash.OFF, binding.previewContainer.flash)
            assertFalse(binding.torchSelector.isChecked)

            // The press is delayed because a plain click could fall inside the 500 ms window after
            // the capture press.
            laterPress(binding.btnControl)
            assertEquals(CameraFragment.STATE_CAMERA, fragment.currentStatus)
            assertFalse(binding.overlay.visibility == View.VISIBLE)
            assertEquals(Flash.TORCH, binding.previewContainer.flash)
            assertTrue(binding.torchSelector.isChecked)

            // The next picture loads into the preview while the overlay still holds this result.
            capture(fragment)
            assertEquals(CameraFragment.STATE_RESULT_FROM_CAMERA_FAIL, fragment.currentStatus)
            assertEquals(View.VISIBLE, binding.failToast.visibility)
        }
    }

    @Test
    fun backReturnsFromAResultToTheCameraAndFinishClosesTheCamera() {
        Robolectric.buildActivity(CameraActivity::class.java).setup().use { controller ->
            val fragment = controller.get().cameraFragment
            capture(fragment)
            assertEquals(CameraFragment.STATE_RESULT_FROM_CAMERA_FAIL, fragment.currentStatus)
            // Back from a result returns to the camera instead of finishing the activity; the
            // ivFinish button is what closes it.
            controller.get().onBackPressedDispatcher.onBackPressed()
            assertEquals(CameraFragment.STATE_CAMERA, fragment.currentStatus)
            assertFalse(controller.get().isFinishing)
            fragment.binding.ivFinish.performClick()
            assertTrue(controller.get().isFinishing)
        }
    }

    @Test
    fun torchSelectorSwitchesTheFlashAndFollowsTheTorchTurnedOffOnPause() {
        Robolectric.buildActivity(CameraActivity::class.java).setup().use { controller ->
            val binding = controller.get().cameraFragment.binding
            binding.torchSelector.performClick()
            assertEquals(Flash.TORCH, binding.previewContainer.flash)
            assertTrue(binding.torchSelector.isChecked)

            // Pausing the activity turns the torch off, and the selector's checked state follows
            // the flash.
            controller.pause()
            assertEquals(Flash.OFF, binding.previewContainer.flash)
            assertFalse(binding.torchSelector.isChecked)
            controller.resume()

            // The press is delayed because the selector was last pressed under 500 ms ago.
            laterPress(binding.torchSelector)
            assertEquals(Flash.TORCH, binding.previewContainer.flash)
            laterPress(binding.torchSelector)
            assertEquals(Flash.OFF, binding.previewContainer.flash)
            assertFalse(binding.torchSelector.isChecked)
        }
    }
}

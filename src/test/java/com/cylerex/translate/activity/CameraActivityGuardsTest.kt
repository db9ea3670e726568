/*
 * Robolectric tests of the checks CameraActivity makes before showing the camera. The activity
 * first requests Permissions.permissions. Denying them finishes the activity. Granting them adds
 * CameraFragment and then runs a storage check, which shows DiskAlertDialog when there is too
 * little space or the storage is unmounted. The dialog's button closes the activity.
 */
package com.cylerex.translate.activity

import android.app.Activity
import android.app.Application
import android.content.DialogInterface
import android.content.pm.PackageManager
import android.os.Environment
import android.os.Looper
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.test.core.app.ApplicationProvider
import app.ocr.permission.Permissions
import com.cylerex.PhotoTranslateController
import com.cylerex.translate.camera.CameraFragment
import com.photo.translation.R
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowStatFs

@RunWith(RobolectricTestRunner::class)
class CameraActivityGuardsTest {

    private val app = ApplicationProvider.getApplicationContext<Application>()

    /**
     * Answers the activity's request as the system would, with the same result for every
     * permission.
     */
    private fun answerPermissions(activity: CameraActivity, result: Int) =
        activity.onRequestPermissionsResult(CameraActivity.REQUEST_CODE, Permissions.permissions,
            IntArray(Permissions.permissions.size) { result })

    @Test
    fun startCameraCollectionAsksForThePermissionsAndAGrantShowsTheCameraAfterTheStorageCheck() {
        // Unmounted storage, so the check after the grant must show the disk alert asserted below.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED)
        val host = Robolectric.buildActivity(Activity::class.java).setup().get()
        // 7 is only checked to be passed through as the request code.
        PhotoTranslateController.startCameraCollection(host, 7)
        val started = shadowOf(host).nextStartedActivityForResult
        assertEquals(CameraActivity::class.java.name, started.intent.component!!.className)
        assertEquals(7, started.requestCode)

        Robolectric.buildActivity(CameraActivity::class.java, started.intent).setup().use { controller ->
            val activity = controller.get()
            val request = shadowOf(activity).lastRequestedPermission
            assertEquals(CameraActivity.REQUEST_CODE, request.requestCode)
            assertArrayEquals(Permissions.permissions, request.requestedPermissions)
            // Until the permissions are answered, the container holds no fragment.
            assertNull(activity.supportFragmentManager.findFragmentById(R.id.container))

            // Granted on the shadow application before the callback, so the permissions read as
            // held when the activity reacts.
            shadowOf(app).grantPermissions(*Permissions.permissions)
            answerPermissions(activity, PackageManager.PERMISSION_GRANTED)
            // Runs the work posted to the main looper, such as the fragment transaction and the
            // dialog.
            shadowOf(Looper.getMainLooper()).idle()
            val granted = controller.get()
            assertTrue(granted.supportFragmentManager.findFragmentById(R.id.container) is CameraFragment)
            assertTrue(granted.supportFragmentManager.findFragmentByTag("DiskAlertDialog") is DialogFragment)
            // With the alert shown, the activity stays open until its button is pressed.
            assertFalse(granted.isFinishing)
        }
    }

    @Test
    fun deniedPermissionsCloseTheActivity() {
        Robolectric.buildActivity(CameraActivity::class.java).setup().use { controller ->
            answerPermissions(controller.get(), PackageManager.PERMISSION_DENIED)
            // Finishing right after a denial, with no looper idle needed.
            assertTrue(controller.get().isFinishing)
        }
    }

    @Test
    fun lowOrUnmountedStorageShowsTheDiskAlertWhoseButtonExits() {
        // Already granted, so the activity goes straight on to the storage check.
        shadowOf(app).grantPermissions(*Permissions.permissions)
        val storage = Environment.getExternalStorageDirectory()
        // 7679 free blocks of 4 KiB are just under 30 MiB; unmounted storage counts as none.
        for (state in listOf(Environment.MEDIA_MOUNTED, Environment.MEDIA_UNMOUNTED)) {
            ShadowEnvironment.setExternalStorageState(state)
            // The same stats for both states: when mounted they are under the limit, and when
            // unmounted they are not read at all.
            ShadowStatFs.registerStats(storage, 100_000, 7679, 7679)
            Robolectric.buildActivity(CameraActivity::class.java).setup().use { controller ->
                val activity = controller.get()
                // The cast throws if no dialog with that tag was shown.
                val alert = activity.supportFragmentManager.findFragmentByTag("DiskAlertDialog") as DialogFragment
                // The alert cannot be dismissed, so exit is the only way out.
                assertFalse(alert.isCancelable)
                (alert.dialog as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
                // Lets the click handler run; the button calls the activity's exit().
                shadowOf(Looper.getMainLooper()).idle()
                assertTrue(activity.isFinishing)
            }
        }
    }
}

/*
 * Hosts the camera screen once every permission in Permissions.permissions is granted, finishing
 * the activity if the user refuses them. With permissions in place it inflates the layout and
 * hands any screenshot named in the launching intent to the CameraFragment in R.id.container. It
 * then measures free external storage and, below 30 MB, shows a non-cancelable DiskAlertDialog and
 * returns. The entry event is reported only when storage is sufficient.
 */
package com.cylerex.translate.activity

import android.content.ContentUris
import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.StatFs
import android.provider.MediaStore
import android.text.TextUtils

import androidx.annotation.RestrictTo
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider

import app.ocr.permission.Permissions
import app.ocr.photo.transform.trackEventWithParams
import com.photo.translation.R
import com.cylerex.translate.camera.CameraFragment
import app.ocr.photo.dialog.DiskAlertDialog

import java.io.File

class CameraActivity : AppCompatActivity(),DiskAlertDialog.DiskAlertListener {
    /**
     * DiskAlertListener callback; ends the activity, which is otherwise left behind the
     * non-cancelable disk dialog.
     */
    override fun exit() {
        finish()
    }

    @RestrictTo(RestrictTo.Scope.LIBRARY)
    companion object {
        /**
         * Matched in onRequestPermissionsResult so that only this activity's own permission
         * request triggers recreate or finish.
         */
        const val REQUEST_CODE = 100
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without the permissions the layout is not inflated; onRequestPermissionsResult recreates
        // the activity, which then passes here, or finishes it.
        if (!checkPermissions(this)) {
            ActivityCompat.requestPermissions(this, Permissions.permissions, REQUEST_CODE)
            return
        }
        setContentView(R.layout.activity_camerax)
        // Must follow setContentView because it looks up the fragment in the inflated container;
        // if that lookup returns null, the screenshot is silently skipped.
        showScreenshotIfAny()
        // Stays -1 when external storage is not mounted, which is below the threshold, so the disk
        // dialog is shown in that case too.
        var availableMemory = -1L
        if(Environment.getExternalStorageState()==Environment.MEDIA_MOUNTED){
            val sdDir = Environment.getExternalStorageDirectory()
            val sf = StatFs(sdDir.path)
            val blockSize = sf.blockSizeLong
            val availCount = sf.availableBlocksLong
            // Result is in KB, for example 4096-byte blocks × 5000 free blocks / 1024 = 20000 KB.
            availableMemory =  blockSize * availCount / 1024
        }
        // 30 × 1024 = 30720 KB, so the 20000 KB example shows the dialog, and the return skips
        // reportCameraEntry.
        if(availableMemory < 30 * 1024){
            val dialog = DiskAlertDialog()
            dialog.isCancelable = false
            dialog.show(supportFragmentManager,"DiskAlertDialog")
            return
        }
        reportCameraEntry()
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray,
    ) {
        if (requestCode == REQUEST_CODE) {
            if (checkPermissions(this.applicationContext)) {
                recreate()
            } else {
                finish()
            }
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    fun reportCameraEntry() {
        // Only launches carrying this exact intent action are tracked; other entries report
        // nothing.
        if ("com.cylerex.translate.ACTION_FOR_CARMERA" == intent.action) {
            trackEventWithParams(
                "FE_menu_tools",
                hashMapOf("type" to "pt")
            )
        }
    }

    fun showScreenshotIfAny() {
        // From Q onward the screenshot arrives as a MediaStore row id, with -1 meaning absent;
        // older releases pass a file path instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            val screenshotId = intent.getLongExtra("screenshot_id",-1)
            if (screenshotId != -1L) {
                val fragment: CameraFragment? = supportFragmentManager.findFragmentById(R.id.container) as? CameraFragment
                if (fragment != null) {
                    val uri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, screenshotId)
                    fragment.setScreenShotMode(true)
                    fragment.setImageFromShot(uri)
                }
            }
        } else {
            val shotPath = intent.getStringExtra("screenshot_path")
            if (!TextUtils.isEmpty(shotPath)) {
                val fragment: CameraFragment? = supportFragmentManager.findFragmentById(R.id.container) as? CameraFragment
                if (fragment != null) {
                    // isEmpty has already excluded null; this check only narrows the type for
                    // File(shotPath).
                    if (shotPath == null) return
                    val contentUri: Uri = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        FileProvider.getUriForFile(
                            this,
                            "$packageName.fileProvider",
                            File(shotPath)
                        )
                    } else {
                        Uri.fromFile(File(shotPath))
                    }
                    fragment.setScreenShotMode(true)
                    fragment.setImageFromShot(contentUri)
                }
            }
        }
    }

    /**
     * Stops at the first permission that is not granted; an empty permission list counts as all
     * granted.
     */
    fun checkPermissions(context: Context): Boolean {
        for (permission in Permissions.permissions) {
            if (ContextCompat.checkSelfPermission(
                    context,
                    permission
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                return false
            }
        }
        return true
    }
}

/*
 * Lists the runtime permissions for camera access and for reading and writing external storage.
 */
package app.ocr.permission

import android.Manifest

object Permissions {
    val permissions = arrayOf(
        Manifest.permission.CAMERA,
        Manifest.permission.WRITE_EXTERNAL_STORAGE,
        Manifest.permission.READ_EXTERNAL_STORAGE,
    )
}

/*
 * Wraps a CameraView to switch the torch and to turn each captured picture into bytes plus size,
 * rotation, facing and format metadata for a PictureListener. camera must be assigned before
 * setTorch or any callback runs. rotation is shared: the inner listener writes it on orientation
 * changes and reads it at capture time.
 */
package app.camera

import com.otaliastudios.cameraview.CameraView
import com.cylerex.translate.ocr.exception.NoContentException
import com.otaliastudios.cameraview.CameraListener
import com.otaliastudios.cameraview.PictureResult
import com.otaliastudios.cameraview.controls.Flash
import ui.config.ThemeParams

class PhotoCapture {
    lateinit var camera: CameraView
    var listener: PictureListener? = null
    var rotation = 0

    fun setTorch(on: Boolean) {
        camera.set(if (on) Flash.TORCH else Flash.OFF)
        if (listener != null) {
            listener!!.onStatusChange(if (on) 0 else 1)
        }
    }

    inner class PictureCallback : CameraListener() {
        override fun onPictureTaken(frame: PictureResult) {
            val data = frame.data
            if (data == null) {
                // A picture with no bytes is reported as a failure instead of a capture.
                listener?.onPicturetakeFail(NoContentException())
            } else {
                var height = camera.height
                var width = camera.width
                // At 90 or 270 degrees width and height swap, e.g. a 1080x1920 view at rotation
                // 450 (450 % 360 = 90) reports width 1920, height 1080.
                val currentRotation = rotation % 360
                if (currentRotation == 90 || currentRotation == 270) {
                    height = camera.width
                    width = camera.height
                }
                // The unreduced rotation is passed on, not currentRotation.
                val param = ThemeParams(
                    width, height, rotation, camera.facing,
                    frame.format

                )
                listener?.onPicturetaked(data, param)
            }
        }

        override fun onOrientationChanged(rotation: Int) {
            this@PhotoCapture.rotation = rotation
        }
    }
}

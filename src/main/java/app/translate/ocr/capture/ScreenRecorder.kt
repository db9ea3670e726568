/*
 * Grabs a single screen frame from a MediaProjection as a Bitmap. captureScreen mirrors the
 * projection into a virtual display backed by a one-image ImageReader, then suspends until the
 * reader's listener, running on a private handler thread, turns the first readable frame into a
 * bitmap. After resuming, the listener releases the display and stops the projection, clearing
 * both fields so release only cleans up what an unfinished capture left behind. release also ends
 * the handler thread, so listener callbacks can no longer be delivered after it.
 */
package app.translate.ocr.capture

import android.graphics.Bitmap
import android.graphics.PixelFormat
import android.hardware.display.DisplayManager
import android.hardware.display.VirtualDisplay
import android.media.ImageReader
import android.media.projection.MediaProjection
import android.os.Handler
import android.os.HandlerThread
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine

class ScreenRecorder(
    var dpi: Int,
    var width: Int,
    var height: Int,
) : ScreenCapturer {

    /**
     * Started at construction; every image callback runs on this thread, keeping pixel copying off
     * the caller's thread.
     */
    private var handlerThread: HandlerThread = HandlerThread("ScreenRecorder").apply {
        start()
    }

    private var handler = Handler(handlerThread.looper)
    private var mediaProjection: MediaProjection? = null
    private var virtualDisplay: VirtualDisplay? = null

    override fun release() {
        // A display or projection from a capture that never finished is released here too.
        virtualDisplay?.release()
        mediaProjection?.stop()
        handlerThread.quitSafely()
    }

    override suspend fun captureScreen(mediaProjection: MediaProjection) = suspendCancellableCoroutine<Bitmap> { continuation ->
        val imageReader = ImageReader.newInstance(width, height, PixelFormat.RGBA_8888, 1)
        this.mediaProjection = mediaProjection
        this.virtualDisplay = mediaProjection.createVirtualDisplay(
            "ScreenRecorder-display",
            width, height, dpi,
            DisplayManager.VIRTUAL_DISPLAY_FLAG_PUBLIC,
            imageReader.surface, null, null
        )
        imageReader.setOnImageAvailableListener(object : ImageReader.OnImageAvailableListener{
            override fun onImageAvailable(reader: ImageReader) {
                val capturedBitmap = run {
                    val image = try {
                        reader.acquireLatestImage()
                    } catch (e: IllegalStateException) {
                        e.printStackTrace()
                        null
                    } catch (e: UnsupportedOperationException) {
                        e.printStackTrace()
                        null
                    }
                    image?.let {
                        // Extract image dimensions and pixel data
                        val imageWidth = it.width
                        val imageHeight = it.height
                        val buffer = it.planes[0].buffer
                        val pixelStride = it.planes[0].pixelStride
                        val rowStride = it.planes[0].rowStride
                        // Rows can be padded past the visible pixels; for example, width 1080,
                        // pixelStride 4 and rowStride 4352 give 32 bytes of padding, so the bitmap
                        // is 1080 + 32 / 4 = 1088 pixels wide and the buffer's row layout copies
                        // straight in.
                        val rowPadding = rowStride - pixelStride * imageWidth

                        // Create a bitmap from the captured image
                        val bitmap = Bitmap.createBitmap(
                            imageWidth + rowPadding / pixelStride,
                            imageHeight,
                            Bitmap.Config.ARGB_8888
                        )


                        // Copy the pixel data to the bitmap
                        bitmap.copyPixelsFromBuffer(buffer)
                        // Crops the padded columns back off, leaving exactly imageWidth by
                        // imageHeight.
                        Bitmap.createBitmap(bitmap, 0, 0, imageWidth, imageHeight)
                    }
                } ?: return
                reader.close()
                continuation.resume(capturedBitmap)
                // Runs only after a successful resume, and nulls both fields so a later release
                // will not stop them a second time.
                try {
                    virtualDisplay?.release()
                    this@ScreenRecorder.mediaProjection?.stop()
                    this@ScreenRecorder.mediaProjection = null
                    virtualDisplay = null
                }catch (e: Exception){
                    e.printStackTrace()
                }
            }
        }, handler)
    }
}

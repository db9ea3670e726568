/*
 * Grabs one screen Bitmap, possibly null, through a MediaProjection; release frees capture
 * resources.
 */
package app.translate.ocr.capture

import android.graphics.Bitmap
import android.media.projection.MediaProjection

interface ScreenCapturer {
    suspend fun captureScreen(mediaProjection: MediaProjection):Bitmap?
    fun release()
}

package com.cylerex.translate.service

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.hardware.display.DisplayManager
import android.media.projection.MediaProjection
import android.media.projection.MediaProjectionManager
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.util.DisplayMetrics
import android.view.Display
import app.translate.ocr.capture.CaptureResult
import app.translate.ocr.capture.IRecordService
import app.translate.ocr.capture.RecordStateCallback
import app.translate.ocr.capture.ScreenRecorder
import com.cylerex.translate.ocr.OcrController
import kotlinx.coroutines.runBlocking

/**
 * Holds the user's screen capture consent (the `project_code` / `project_intent` extras of the
 * binding intent) and takes screenshots with their text block rects for ScreenOcrController.
 */
class RecordService : Service() {

    private var projectCode = 0
    private var projectIntent: Intent? = null
    private var mediaProjection: MediaProjection? = null
    private var recorder: ScreenRecorder? = null

    private val binder = object : IRecordService.Stub() {
        override fun captureScreen(): CaptureResult {
            // ScreenRecorder stops the projection after one frame, so every later capture asks
            // for a new one with the same consent.
            val projection = mediaProjection ?: getProjection()!!
            // Cleared so the next call never reuses the stopped projection.
            mediaProjection = null
            val metrics = DisplayMetrics()
            // Real metrics include the system bars, so the capture is the full display size.
            getSystemService(DisplayManager::class.java).getDisplay(Display.DEFAULT_DISPLAY).getRealMetrics(metrics)
            val screenRecorder = ScreenRecorder(metrics.densityDpi, metrics.widthPixels, metrics.heightPixels)
            // The previous recorder is freed before the new one takes its place; release() frees
            // the last.
            recorder?.release()
            recorder = screenRecorder
            // Binder calls block their caller; the frame arrives on the recorder's own thread.
            val screenshot = runBlocking { screenRecorder.captureScreen(projection) }
            val regions = OcrController()
            regions.setBitmap(screenshot)
            // The orientation at capture time is sent along with the picture and its rects.
            return CaptureResult(resources.configuration.orientation, screenshot, regions.getRects())
        }

        override fun registerCallback(cb: RecordStateCallback) {
            // Posted, so the caller has finished connecting before it hears that the service is
            // ready.
            Handler(Looper.getMainLooper()).post { cb.onServiceReady() }
        }

        override fun release() {
            recorder?.release()
            recorder = null
            mediaProjection?.stop()
            mediaProjection = null
            // Removes the notification together with the foreground state.
            stopForeground(STOP_FOREGROUND_REMOVE)
            stopSelf()
        }
    }

    override fun onBind(intent: Intent): IBinder {
        // Read again on each bind; missing extras leave 0 and null.
        projectCode = intent.getIntExtra("project_code", 0)
        projectIntent = intent.getParcelableExtra("project_intent")
        // From Android 10 a media projection is only handed to a foreground service of its type.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Low importance: the notification shows without a sound.
            val channel = NotificationChannel("record", "Screen capture", NotificationManager.IMPORTANCE_LOW)
            getSystemService(NotificationManager::class.java).createNotificationChannel(channel)
            val notification = Notification.Builder(this, channel.id)
                .setSmallIcon(android.R.drawable.ic_menu_camera)
                .build()
            // Must come before getProjection below; 1 is the only notification id this service
            // uses.
            startForeground(1, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION)
        }
        mediaProjection = getProjection()
        return binder
    }

    /**
     * Null when the user refused the capture.
     */
    private fun getProjection(): MediaProjection? =
        getSystemService(MediaProjectionManager::class.java).getMediaProjection(projectCode, projectIntent!!)
}

/*
 * Asks the user to confirm screen capture in an AlertView, then launches the system screen-capture
 * consent screen. Cancelling plays the alert's exit animation, sets the capture manager state to 0
 * and finishes. The consent result comes back in onActivityResult, which forwards it to
 * PhotoTranslateController.captureManager. Every path ends in finish, which applies a fade
 * transition. When captureManager is null, the safe calls skip the state changes and the result
 * hand-off.
 */
package com.cylerex.translate.activity

import android.content.Context
import android.content.Intent
import android.media.projection.MediaProjectionManager
import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity

import com.cylerex.PhotoTranslateController
import ui.alert.AlertListener
import ui.alert.AlertView

class ScreenRecordActivity : AppCompatActivity() {

    companion object {
        const val REQUEST_MEDIA_PROJECTION = 100

        /**
         * NEW_TASK lets this be started from a Context that is not an Activity.
         */
        fun start(context: Context) {
            context.startActivity(Intent(context, ScreenRecordActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val alert = AlertView(this, object : AlertListener {
            override fun onConfirm(alert: AlertView) {
                // Confirm removes the alert view at once, without the exit animation that cancel
                // plays.
                alert.rootGroup.removeView(alert.alertRootView)
                alert.setShowing(false)
                val projectionManager = getSystemService(MEDIA_PROJECTION_SERVICE) as MediaProjectionManager
                // The outcome arrives in onActivityResult, which does not compare the request
                // code.
                startActivityForResult(projectionManager.createScreenCaptureIntent(),
                    REQUEST_MEDIA_PROJECTION
                )
            }

            override fun onCancel(alert: AlertView) {
                alert.exitAnimation.setAnimationListener(alert.animationListener)
                alert.contentContainer.startAnimation(alert.exitAnimation)
                // State is reset to 0 on cancel, the same value used when capture is refused.
                PhotoTranslateController.captureManager?.setState(0)
                this@ScreenRecordActivity.finish()
            }
        })
        alert.show()
    }

    /**
     * Overriding finish gives every exit path, including cancel and result, the same fade.
     */
    override fun finish() {
        super.finish()
        overridePendingTransition(android.R.anim.fade_in,android.R.anim.fade_out)
    }

    override fun onBackPressed() {
        super.onBackPressed()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        super.onActivityResult(requestCode, resultCode, intent)
        // A null intent is treated as refusal of capture; otherwise the result is handed to the
        // capture manager and its state is set to 2.
        if (intent == null) {
            PhotoTranslateController.captureManager?.setState(0)
        } else {
            // resultCode is not inspected here; it is passed through as is to
            // handleActivityResult.
            PhotoTranslateController.captureManager?.handleActivityResult( this,resultCode, intent)
            PhotoTranslateController.captureManager?.setState(2)
        }
        finish()
    }
}

/*
 * Consumes each touch by returning true, so a view's own touch handling never runs.
 */
package com.cylerex.translate.camera

import android.view.MotionEvent
import android.view.View

object NoOpTouchListener : View.OnTouchListener {
    override fun onTouch(v: View?, event: MotionEvent?): Boolean {
        return true // ignore all touches
    }
}

/*
 * Contract for drawing a wheel: takes size changes and draws onto a Canvas.
 */
package wheel.callback

import android.graphics.Canvas

interface WheelRenderer {
    fun onSizeChanged(width: Int, height: Int)
    fun draw(canvas: Canvas)
}

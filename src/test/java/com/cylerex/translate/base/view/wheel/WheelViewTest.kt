/*
 * Drives a WheelView with synthetic touch events and checks which item a drag selects and what its
 * selection listener hears. dragTo sends a down event, two moves and an up from the view's centre.
 * The test relies on a selection being reported only when the item the drag ends on differs from
 * the current one.
 */
package com.cylerex.translate.base.view.wheel

import android.os.SystemClock
import android.view.MotionEvent
import android.view.View.MeasureSpec
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** A slow drag (all events at one time, so no fling) from the centre that ends over item [position]. */
internal fun WheelView.dragTo(position: Int) {
    val x = width / 2f
    val y = height / 2f
    // One item counts as a fifth of the view's height, and moving the finger up scrolls forward.
    // For example, with height 200, going from item 0 to item 3 gives dy = -3 * 200 / 5 = -120.
    val dy = -(position - selectedItemPosition) * height / 5f
    // Every event carries the same time, so the drag has no measurable speed.
    val time = SystemClock.uptimeMillis()
    for ((action, at) in listOf(MotionEvent.ACTION_DOWN to y, MotionEvent.ACTION_MOVE to y + dy / 2,
            MotionEvent.ACTION_MOVE to y + dy, MotionEvent.ACTION_UP to y + dy)) {
        dispatchTouchEvent(MotionEvent.obtain(time, time, action, x, at, 0))
    }
}

@RunWith(RobolectricTestRunner::class)
class WheelViewTest {

    @Test
    fun dragSelectsTheItemItEndsOverAndNotifiesEachChangeOnce() {
        val wheel = WheelView(ApplicationProvider.getApplicationContext())
        wheel.setData((0..9).map { "item $it" })
        wheel.measure(MeasureSpec.makeMeasureSpec(100, MeasureSpec.EXACTLY),
            MeasureSpec.makeMeasureSpec(200, MeasureSpec.EXACTLY))
        wheel.layout(0, 0, 100, 200)
        val heard = mutableListOf<Pair<String, Int>>()
        wheel.setOnItemSelectedListener(object : WheelView.OnWheelItemSelectedListener<String> {
            override fun onItemSelected(wheelView: WheelView, data: String, position: Int) {
                heard += data to position
            }
        })

        wheel.dragTo(3)
        assertEquals(3, wheel.selectedItemPosition)
        wheel.dragTo(3) // a tap: nothing new to hear
        // From item 3 this drag is -(20 - 3) * 200 / 5 = -680, far beyond the list, so the
        // selection is clamped to the last item.
        wheel.dragTo(20) // past the end: the last item
        assertEquals(9, wheel.selectedItemPosition)
        assertEquals(listOf("item 3" to 3, "item 9" to 9), heard)
    }
}

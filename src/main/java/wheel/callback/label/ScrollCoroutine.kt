/*
 * Suspends to send 40 into the wheel view's scroll channel unless sending is already closed.
 */
package wheel.callback.label

import com.cylerex.translate.base.view.wheel.WheelView

class ScrollCoroutine(val view: WheelView) {
    suspend fun scroll() {
        if (!view.scrollChannel.isClosedForSend){
            view.scrollChannel.send(40)
        }
    }

}

/*
 * Run after a delay to hide, via View.GONE, the listener's fragment's fail toast.
 */
package com.cylerex.translate.camera

import android.view.View

internal class HideFailToastRunnable (val listener: GlideImageRequestListener) : Runnable {
    override fun run() {
        listener.fragment.binding.failToast.visibility = View.GONE
    }
}

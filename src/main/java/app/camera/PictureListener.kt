package app.camera

import ui.config.ThemeParams

interface PictureListener {
    fun onPicturetaked(data: ByteArray, metadata: ThemeParams)
    fun onPicturetakeFail(exception: Exception)
    /**
     * state is 0 when the torch is on and 1 when it is off.
     */
    fun onStatusChange(state: Int)
}

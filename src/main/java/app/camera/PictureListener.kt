package app.camera

import ui.config.ThemeParams

interface PictureListener {
    fun onPicturetaked(photo: ByteArray, metaData: ThemeParams)
    fun onPicturetakeFail(ex: Exception)
    /**
     * flash is 0 when the torch is on and 1 when it is off.
     */
    fun onStatusChange(flash: Int)
}

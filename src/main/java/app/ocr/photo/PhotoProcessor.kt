/*
 * Declares a photo processor that can be switched on or off, holds source and target locale lists
 * set from language options, translates a bitmap between two named languages, and clears its
 * state.
 */
package app.ocr.photo

import android.graphics.Bitmap
import androidx.core.os.LocaleListCompat
import app.ocr.photo.transform.LanguageOption

interface PhotoProcessor {
    companion object {
        const val DEFAULT_MODE = 0
    }

    /**
     * Current mode of the processor, as an integer.
     */
    val defaultMode: Int
    fun setEnabled(enabled: Boolean)
    fun setLocales(sourceOption: LanguageOption, targetOption: LanguageOption)
    val sourceLocales: LocaleListCompat
    val targetLocales: LocaleListCompat

    fun applyTranslation(imageBitmap: Bitmap, sourceLanguage: String, targetLanguage: String)
    fun clear()
}

/*
 * Declares suspending bitmap recognition into a nullable OcrResult, with analyzer state set from
 * TransParams and read back as ThemeParams.
 */
package app.ocr

import android.graphics.Bitmap

import app.translate.params.TransParams
import ui.config.ThemeParams

import com.cylerex.translate.ocr.result.OcrResult

interface Translator {
    suspend fun recognize(bitmap: Bitmap): OcrResult?
    fun setAnalyzerState(transParams: TransParams)
    fun getAnalyzerState(): ThemeParams?
    fun getOcrResult(): OcrResult?

}

/*
 * Picks a Translator for a source language: GoogleOcrRecognizer when the tag is in the non-Latin
 * list and online use is on, otherwise OcrRecognizer.
 */
package app.ocr

import android.content.Context

import app.ocr.photo.transform.LanguageLists

object TranslatorFactory {
    var useOnlineTranslator: Boolean = true

    fun createTranslator(context: Context, sourceLanguage: String): Translator {
            return when {
            LanguageLists.nonLatinTags.value.contains(sourceLanguage) && useOnlineTranslator -> {
                GoogleOcrRecognizer(context)
            }
            else -> {
                OcrRecognizer(context)
            }
        }
    }
}

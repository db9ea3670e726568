/*
 * Checks matchLanguage on leading, trailing and doubled commas, on a language missing from the
 * list, which keeps the order, and on empty input.
 */
package app.ocr.photo.transform

import org.junit.Assert.assertEquals
import org.junit.Test

class LanguageCodesTest {

    @Test
    fun matchLanguageDropsEmptyEntriesAndPutsThePresentLanguageFirst() {
        assertEquals("de,en,fr", LanguageCodes.matchLanguage("de", "en,,de,fr,"))
        assertEquals("en,de", LanguageCodes.matchLanguage("ja", ",en,de,"))
        assertEquals("", LanguageCodes.matchLanguage("en", ""))
    }
}

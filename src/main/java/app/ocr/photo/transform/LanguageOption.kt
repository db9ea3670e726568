/*
 * Pairs a language tag with its display text and compares options by both fields, so two entries
 * with the same tag but different labels are not equal.
 */
package app.ocr.photo.transform

class LanguageOption(val languageTag : String, val displayString : String) {

    override fun toString(): String {
        // Returns only the display text, so any widget that calls `toString` shows the label and
        // not the tag.
        return displayString
    }

    override fun hashCode(): Int {
        // Combines the same two fields that `equals` compares, so equal options always hash
        // equally.
        return languageTag.hashCode() * 31 + displayString.hashCode()
    }

    override fun equals(other: Any?): Boolean {
        return when {
            this === other -> {
                true
            }
            other is LanguageOption -> {
                languageTag == other.languageTag && displayString == other.displayString
            }
            else -> {
                false
            }
        }
    }

}

package app.ocr.photo.transform

object LanguageCodes {

    /**
     * The tags of LanguageLists.allTags, in that order.
     */
    val codes: List<String> by lazy { LanguageLists.allTags.value.split(",") }

    val allTags: List<String>
        get() = codes

    /**
     * The comma-separated tags without empty entries, with language moved to the front when it is
     * one of them; "en,,de," for "de" gives "de,en".
     */
    fun matchLanguage(language: String, tags: String): String {
        // Drops the empty entries left by doubled, leading or trailing commas.
        val list = tags.split(",").filter { it.isNotEmpty() }
        // Minus removes only the first match, so a repeated language also keeps its later place.
        return if (language in list) (listOf(language) + (list - language)).joinToString(",")
        else list.joinToString(",")
    }
}

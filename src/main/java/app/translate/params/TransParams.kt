package app.translate.params

import ui.config.ThemeParams

/**
 * Bundles the picture's metadata with the language chosen for recognition.
 */
data class TransParams(val metaData: ThemeParams, val recognizeLanguage: String)

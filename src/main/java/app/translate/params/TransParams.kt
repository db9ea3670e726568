package app.translate.params

import ui.config.ThemeParams

/**
 * Bundles theme settings with the language chosen for recognition.
 */
data class TransParams(val metaData: ThemeParams, val recognizeLanguage: String)

/*
 * Replaces the view model's translator with one for the source language, then sets its analyzer
 * state from theme and language; later steps read that translator.
 */
package app.ocr

import app.translate.params.TransParams
import ui.config.ThemeParams

// 初始化
class InitTranslationFlow(
    private val viewModel: TranslateViewModel,
    private val sourceLanguage: String,
    private val metadata: ThemeParams,
) {
    suspend operator fun invoke() {
        viewModel.translator = TranslatorFactory.createTranslator(viewModel.context, sourceLanguage)
        viewModel.translator.setAnalyzerState(TransParams(metadata, sourceLanguage))

    }
}

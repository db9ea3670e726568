package app.ocr

import app.translate.params.TransParams
import ui.config.ThemeParams

// 初始化
class InitTranslationFlow(
    private val controller: TranslateViewModel,
    private val text: String,
    private val client: ThemeParams,
) {
    suspend operator fun invoke() {
        // The translator is replaced before analyzerState is set, so the state lands on the new
        // translator.
        controller.translator = TranslatorFactory.createTranslator(controller.context, text)
        controller.translator.setAnalyzerState(TransParams(client, text))

    }
}

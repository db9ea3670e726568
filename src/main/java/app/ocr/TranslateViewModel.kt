package app.ocr

import android.content.Context
import android.graphics.Bitmap

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.asLiveData

import app.ocr.photo.PhotoProcessor
import app.ocr.render.BitmapRenderer
import app.ocr.render.RenderStrategy

import com.cylerex.PhotoTranslateController
import com.cylerex.translate.ocr.PhotoAnalyzer
import com.cylerex.translate.ocr.datasource.CompleteResult
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.flatMapConcat
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import ui.config.ThemeParams

/**
 * The view model holds two pairs of language LiveData, and the processor's mode picks which
 * member of each pair is used.
 */
class TranslateViewModel(val context: Context) : ViewModel() {
    val sourceLanguageLive = MutableLiveData("en")
    val sourceLanguageLiveAlt = MutableLiveData("en")

    val targetLanguageLive = MutableLiveData("en")
    val targetLanguageLiveAlt = MutableLiveData("en")

    /**
     * Must be assigned before translate() runs, because both toRenderSource and renderToBitmap
     * read it.
     */
    lateinit var translator: Translator
    /**
     * The renderer backend is fixed when the view model is built; later changes to mAnalyzerCompat
     * have no effect on it.
     */
    val photoController: RenderStrategy = if (PhotoTranslateController.mAnalyzerCompat)
        BitmapRenderer(context, ScreenshotBuffer(context))
    else BitmapRenderer(context, PhotoAnalyzer(context))

    fun getSourceLanguageLive(state: PhotoProcessor): MutableLiveData<String> {
        // Only mode 0 maps to the primary live data; every other mode value uses the alternate.
        return when (state.defaultMode) {
            0 -> sourceLanguageLive
            else -> sourceLanguageLiveAlt
        }
    }

    fun getTargetLanguageLive(state: PhotoProcessor): MutableLiveData<String> {
        return when (state.defaultMode) {
            0 -> targetLanguageLive
            else -> targetLanguageLiveAlt
        }
    }

    /**
     * Picks the recognizer for the source language, recognizes the bitmap, then translates and
     * renders the blocks, on the IO dispatcher; every error arrives as a failed Result.
     */
    fun translateImage(
        bitmap: Bitmap,
        metadata: ThemeParams,
        sourceLanguage: String,
        targetLanguage: String
    ): LiveData<Result<CompleteResult>> {
        val completeResult = CompleteResult(sourceLanguage, targetLanguage)
        return flow {
            InitTranslationFlow(this@TranslateViewModel, sourceLanguage, metadata)()
            RecognizeTextFlow(this@TranslateViewModel, bitmap, completeResult)(this)
        }.flatMapConcat(TranslateOcrFlow(this, sourceLanguage, targetLanguage, bitmap)::invoke)
            .catch { exceptionResult(it) }
            .flowOn(Dispatchers.IO)
            .asLiveData()
    }

    /**
     * Translates the last recognition again, for a new target language, and renders it.
     */
    fun retranslateImage(
        bitmap: Bitmap,
        sourceLanguage: String,
        targetLanguage: String
    ): LiveData<Result<CompleteResult>> {
        val completeResult = CompleteResult(sourceLanguage, targetLanguage)
        return flow(OcrResultCollector(this, completeResult)::collect)
            .flatMapConcat(OcrTranslateFlow(this, sourceLanguage, targetLanguage, bitmap)::translate)
            .catch(ErrorToResultFlow()::invoke)
            .flowOn(Dispatchers.IO)
            .asLiveData()
    }

}

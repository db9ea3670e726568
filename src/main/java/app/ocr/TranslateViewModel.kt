package app.ocr

import android.content.Context

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

import app.ocr.photo.PhotoProcessor
import app.ocr.render.BitmapRenderer
import app.ocr.render.RenderStrategy

import com.cylerex.PhotoTranslateController
import com.cylerex.translate.ocr.PhotoAnalyzer

/**
 * The view model holds two pairs of language LiveData, and the processor's rotation picks which
 * member of each pair is used.
 */
class TranslateViewModel(val context: Context) : ViewModel() {
    val sourceTextLive = MutableLiveData("en")
    val sourceTextLiveAlt = MutableLiveData("en")

    val targetTextLive = MutableLiveData("en")
    val targetTextLiveAlt = MutableLiveData("en")

    /**
     * Must be assigned before translate() runs, because both toRenderSource and renderToBitmap
     * read it.
     */
    lateinit var mTranslator: Translator
    /**
     * The renderer backend is fixed when the view model is built; later changes to mAnalyzerCompat
     * have no effect on it.
     */
    val photoController: RenderStrategy = if (PhotoTranslateController.mAnalyzerCompat)
        BitmapRenderer(context, ScreenshotBuffer(context))
    else BitmapRenderer(context, PhotoAnalyzer(context))

    fun getSourceTextLive(state: PhotoProcessor): MutableLiveData<String> {
        // Only rotation 0 maps to the primary live data; every other rotation value uses the
        // alternate.
        return when (state.rotation) {
            0 -> sourceTextLive
            else -> targetTextLive
        }
    }

    fun getTargetTextLive(state: PhotoProcessor): MutableLiveData<String> {
        return when (state.rotation) {
            0 -> sourceTextLiveAlt
            else -> targetTextLiveAlt
        }
    }
}

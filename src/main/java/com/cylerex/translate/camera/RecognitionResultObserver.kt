/*
 * Delivers an OCR result to the camera fragment reached through the translate state. On success it
 * stores the complete result and reports its render result; on failure it reports the exception.
 * The state then learns the outcome, after the fragment has handled it.
 */
package com.cylerex.translate.camera

import android.content.Context
import android.graphics.Bitmap
import androidx.lifecycle.Observer
import app.ocr.photo.transform.LanguageOption
import com.cylerex.translate.ocr.datasource.CompleteResult
import kotlin.Result

internal class RecognitionResultObserver(
    bitmap : Bitmap,
    private val state : CameraFragment.PhotoTranslateState,
    sourceOption: LanguageOption,
    targetOption: LanguageOption,
    context : Context
) : Observer<Result<CompleteResult>> {
    override fun onChanged(value : Result<CompleteResult>) {
        value.let { r ->
            if (r.isSuccess) {
                state.cameraFragment.mCompleteResult = r.getOrNull()
                val result = state.cameraFragment.mCompleteResult?.renderResult
                state.cameraFragment.recognitionSuccess(result)
            } else {
                val error = r.exceptionOrNull()
                state.cameraFragment.recognitionFailure(error)
            }
            // Runs after either branch, so the fragment's handler sees the result before the state
            // is told it finished.
            state.onTranslateFinished(r.isSuccess)
        }
    }
}

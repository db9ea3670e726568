/*
 * Routes a recognition result to the camera fragment held by the translate state, checking failure
 * first. The exception goes to recognitionFailure; otherwise the complete result is saved on the
 * fragment and its render result goes to recognitionSuccess.
 */
package com.cylerex.translate.camera

import android.content.Context
import android.graphics.Bitmap
import androidx.lifecycle.Observer
import app.ocr.photo.transform.LanguageOption
import com.cylerex.translate.ocr.datasource.CompleteResult
import kotlin.Result

internal class RecognitionResultObserverAlt(
    bitmap : Bitmap,
    private val state : CameraFragment.PhotoTranslateState,
    sourceOption : LanguageOption,
    targetOption : LanguageOption,
    context : Context
) : Observer<Result<CompleteResult>> {
    override fun onChanged(value : Result<CompleteResult>) {
        value.let { result ->
            if (!result.isSuccess) {
                val error = result.exceptionOrNull()
                state.cameraFragment.recognitionFailure(error)
            } else {
                state.cameraFragment.mCompleteResult = result.getOrNull()
                state.cameraFragment.recognitionSuccess(state.cameraFragment.mCompleteResult?.renderResult)
            }
            // Called for both outcomes, only after the fragment's handler returns.
            state.onTranslateFinished(result.isSuccess)
        }
    }
}

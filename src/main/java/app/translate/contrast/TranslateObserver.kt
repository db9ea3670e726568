/*
 * Handles a translation result for the edit fragment. It first resets the loading UI and
 * reinstalls the edit button's listener. On success it fills the target field; otherwise it shows
 * a failure toast. Each outcome logs an event tagged with the source and target languages.
 */
package app.translate.contrast

import android.view.View
import android.widget.Toast
import androidx.lifecycle.Observer
import app.ocr.photo.transform.isNetworkConnected
import app.ocr.photo.transform.trackEventWithParams
import com.photo.translation.R
import com.cylerex.translate.network.TransResponse

class TranslateObserver(val fragment: ContrastEditFragment) : Observer<Result<TransResponse>> {
    override fun onChanged(t: Result<TransResponse>) {
        fragment.binding.loadingProgressBar.visibility = View.GONE
        fragment.binding.contrastEdit.setImageResource(R.drawable.ic_contrast_edit)
        fragment.binding.contrastEdit.setOnClickListener(
            EditClickListener(fragment.binding.sourceEdit.onFocusChangeListener as SourceEditFocusListener))
        // With no context, only the UI reset above runs: no text is set, no toast is shown and no
        // event is logged.
        fragment.context?.let { ctx ->
            if (!ctx.isNetworkConnected()) {
                Toast.makeText(
                    ctx,
                    R.string.network_unavailable,
                    Toast.LENGTH_SHORT
                ).show()
            }
            if (t.isSuccess) {
                val transResponse = t.getOrNull()
                // A successful result that holds null is treated the same as a failure.
                if (transResponse != null) {
                    val builder = StringBuilder()
                    val result = transResponse.result?.texts
                    result?.forEachIndexed { index, s ->
                        builder.append(s)
                        // Joins with newlines and adds none after the last text, so ["a","b"]
                        // gives "a\nb"; null texts clear the field but still log success.
                        if (index < result.size - 1) builder.append("\n")
                    }
                    fragment.binding.targetText.setText(builder)

                    trackEventWithParams("PT_edit_translate_success", hashMapOf("language" to "${fragment.sourceLang.value}-${fragment.targetLang.value}"))
                } else {
                    Toast.makeText(
                        ctx,
                        R.string.translate_fail,
                        Toast.LENGTH_SHORT
                    ).show()
                    trackEventWithParams("PT_edit_translate_failure", hashMapOf("language" to "${fragment.sourceLang.value}-${fragment.targetLang.value}"))
                }
            } else {
                Toast.makeText(
                    ctx,
                    R.string.translate_fail,
                    Toast.LENGTH_SHORT
                ).show()
                trackEventWithParams("PT_edit_translate_failure", hashMapOf("language" to "${fragment.sourceLang.value}-${fragment.targetLang.value}"))
            }
        }
    }
}

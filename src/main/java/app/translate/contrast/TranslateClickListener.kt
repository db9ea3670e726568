package app.translate.contrast

import android.text.TextUtils
import android.view.View
import androidx.lifecycle.asLiveData
import app.ocr.photo.transform.trackEventWithParams
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.`catch`

internal class TranslateClickListener(private val focusListener: SourceEditFocusListener) :
    View.OnClickListener {

    override fun onClick(v: View) {
        // Empty or null input returns before the progress bar is shown or any event is tracked.
        if (TextUtils.isEmpty(focusListener.fragment.binding.sourceEdit.text)) {
            return
        }
        val input = focusListener.fragment.binding.sourceEdit.text ?: return
        // 对检测到的文本进行段落分割
        val inputList = input.split("\\n".toRegex())

        val fragment = focusListener.fragment
        // The progress bar is shown before the language checks, so it stays visible if the
        // translate block exits early.
        fragment.binding.loadingProgressBar.visibility = View.VISIBLE

        // The event below is tracked even when no translation is started
        run translate@{
            val sourceLang = fragment.sourceLang.value ?: return@translate
            val targetLang = fragment.targetLang.value ?: return@translate
            fragment.hideKeyboard()

            // Creates the view model on first use
            fragment.viewModel
            val context = fragment.context ?: return@translate
            // The work runs on the IO dispatcher and any errors go to translateErrorHandler. Results
            // are observed on the view lifecycle, so they stop when the view is destroyed.
            translateFlow(context, sourceLang, targetLang, inputList)
                .catch { translateErrorHandler(it) }
                .flowOn(Dispatchers.IO)
                .asLiveData()
                .observe(fragment.viewLifecycleOwner, TranslateObserver(fragment))
        }

        // The language value may be "null-…" when a language is unset, because it is read straight
        // from the LiveData.
        trackEventWithParams("PT_edit_start_translate", hashMapOf(
            "language" to "${fragment.sourceLang.value}-${fragment.targetLang.value}")
        )
    }
}

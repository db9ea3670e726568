/*
 * Shows OCR source text beside its translation for editing, with copy buttons and an action button
 * next to the source field whose role changes. The recognised blocks and translated texts arrive
 * in onCreate as a CompleteTransfer binder in the arguments. In onViewCreated they are joined into
 * newline-separated strings and written into the views once the binding is built. Language codes
 * are read from preferences into two LiveData fields. SourceEditFocusListener swaps the action
 * button's icon and click handler as the source field gains or loses focus, and the keyboard
 * helpers drive that focus: onResume requests it, and the toolbar's back button clears it before
 * finishing the activity.
 */
package app.translate.contrast

import android.annotation.SuppressLint
import android.content.Context
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.AppCompatImageButton
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.widget.ContentLoadingProgressBar
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModelProvider
import app.ocr.photo.transform.LanguageCodes
import app.ocr.photo.transform.clipboard
import app.ocr.photo.transform.trackEventWithParams
import com.google.android.material.appbar.MaterialToolbar
import com.photo.translation.R
import com.cylerex.translate.base.view.MaxHeightScrollView
import com.cylerex.translate.ocr.datasource.CompleteResult
import com.cylerex.translate.ocr.result.CompleteTransfer
import ui.binding.TextEditorBinding
import java.util.Locale

/**
 * The views are looked up by hand in onViewCreated and packed into binding; onClick serves only
 * the two copy buttons.
 */
class ContrastEditFragment : Fragment(R.layout.contrast_edit_layout), View.OnClickListener {

    val viewModel by viewModels<EmptyViewModel> { ViewModelProvider.NewInstanceFactory() }

    /**
     * Set in onViewCreated; the keyboard helpers, click handlers and SourceEditFocusListener all
     * read it, so none of them may run before the view exists.
     */
    lateinit var binding: TextEditorBinding

    /**
     * Null when the arguments hold no CompleteTransfer binder under complete_result, in which case
     * both text views start empty.
     */
    private var completeResult: CompleteResult? = null

    /**
     * Both start as en and are overwritten by loadLanguagePrefs during onViewCreated.
     */
    val sourceLang = MutableLiveData("en")
    val targetLang = MutableLiveData("en")

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // getBinder returns null for a missing key, and the safe cast yields null for a binder of
        // any other type.
        completeResult = (arguments?.getBinder("complete_result") as? CompleteTransfer)?.completeResult
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Looks up a view of the layout, failing with the view's resource name if it is absent
        fun <T : View> findRequiredView(id: Int): T = view.findViewById(id)
            ?: throw NullPointerException("Missing required view with ID: " + view.resources.getResourceName(id))

        val shadeView: ConstraintLayout = findRequiredView(R.id.constraintLayout2)
        val contrastEdit: AppCompatImageButton = findRequiredView(R.id.contrast_edit)
        val topHeadLayout: ConstraintLayout = findRequiredView(R.id.header)
        val loadingProgressBar: ContentLoadingProgressBar = findRequiredView(R.id.loading_progress_bar)
        val sourceCopy: AppCompatImageButton = findRequiredView(R.id.source_copy)

        val sourceEdit: AppCompatEditText = findRequiredView(R.id.source_edit)
        val sourceEditContainer: MaxHeightScrollView = findRequiredView(R.id.source_edit_scroll)
        val targetCopy: AppCompatImageButton = findRequiredView(R.id.target_copy)
        val targetScrollView: ScrollView = findRequiredView(R.id.target_scroll)
        val targetText: TextView = findRequiredView(R.id.target_text)
        val editHint: TextView = findRequiredView(R.id.textView5)
        val targetLangTextView: TextView = findRequiredView(R.id.textView7)
        val sourceLangTextView: TextView = findRequiredView(R.id.title)
        val toolbar: MaterialToolbar = findRequiredView(R.id.toolbar)
        val divider: View = findRequiredView(R.id.view)

        // The root view is cast to ConstraintLayout, so the layout's root must be one or this
        // throws ClassCastException.
        binding = TextEditorBinding(
            view as ConstraintLayout,
            shadeView,
            contrastEdit,
            topHeadLayout,
            loadingProgressBar,
            sourceCopy,
            sourceEdit,
            sourceEditContainer,
            targetCopy,
            targetScrollView,
            targetText,
            editHint,
            targetLangTextView,
            sourceLangTextView,
            toolbar,
            divider
        )

        //初始化显示
        completeResult?.let{
            val inputText = StringBuilder()
            // The sizes let the loops put a newline only between items: with blocks a, b and c the
            // size is 3 and index 2 is not below 2, giving three lines with no trailing break; a
            // missing list gives 0 and an empty string.
            val inputListSize = it.ocrResult?.blocks?.size?:0
            val targetListSize = it.transResponse?.result?.texts?.size?:0
            it.ocrResult?.blocks?.forEachIndexed { index, block ->
                inputText.append(block.text)
                if(index < inputListSize-1){
                    inputText.append("\n")
                }
            }

            binding.sourceEdit.setText(inputText)

            val targetText = StringBuilder()
            // Translated texts are joined the same way, one per line, regardless of how many
            // source blocks there were.
            it.transResponse?.result?.texts?.forEachIndexed { index, textItem ->
                targetText.append(textItem)
                if(index < targetListSize-1){
                    targetText.append("\n")
                }
            }
            binding.targetText.text = targetText
        }

        // 读取语言偏好
        loadLanguagePrefs()

        // Both copy buttons go to onClick, which tells them apart by view id.
        binding.sourceCopy.setOnClickListener(this)
        binding.targetCopy.setOnClickListener(this)

        // Tapping the field brings back the edit icon even if the focus listener had switched the
        // button to the clear or voice icon.
        binding.sourceEdit.setOnClickListener {
            binding.contrastEdit.setImageResource(R.drawable.source_edit_selector)
        }

        // Registered after the initial setText, so filling the field from the result does not
        // change the button's enabled state.
        binding.sourceEdit.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

            override fun afterTextChanged(s: Editable?) {
                // Only while the field is focused: the action button is disabled when the text
                // becomes empty and enabled when it holds any characters.
                if (binding.sourceEdit.hasFocus()) binding.contrastEdit.isEnabled =
                    !s.isNullOrEmpty()
            }
        })
        binding.sourceEdit.onFocusChangeListener =
            SourceEditFocusListener(this@ContrastEditFragment)

        // Hiding the keyboard clears focus first, so the focus listener reacts before the activity
        // finishes.
        binding.toolbar.setNavigationOnClickListener {
            hideKeyboard()
            activity?.finish()
        }
    }

    /**
     * Runs on every resume, so returning to the screen refocuses the source field and asks for the
     * keyboard, which also fires the focus-gained branch of SourceEditFocusListener.
     */
    override fun onResume() {
        super.onResume()
        showKeyboard()
    }

    /**
     * With no context it returns early and keeps the en defaults. A stored source code that is not
     * in LanguageCodes.codes falls back to English; for example, a stored xx becomes en. The
     * target code is not checked and defaults to the device locale's language.
     */
    fun loadLanguagePrefs() {
        val sp = context?.getSharedPreferences("prefer_camera", Context.MODE_PRIVATE)?: return
        val locale = Locale.ENGLISH
        val sourceLang = sp.getString("key_source_lang", locale.language)?.let {
            if (LanguageCodes.codes.contains(it)) it else locale.language
        } ?: locale.language
        val targetLang = sp.getString("key_target_lang", Locale.getDefault().language) ?: Locale.getDefault().language
        this.sourceLang.value = sourceLang
        this.targetLang.value = targetLang
    }

    fun hideKeyboard() {
        val activity = activity ?: return
        // Clearing focus triggers the focus-loss branch of SourceEditFocusListener before the
        // keyboard is hidden through the field's window token.
        binding.sourceEdit.clearFocus()
        (activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager).hideSoftInputFromWindow(
            binding.sourceEdit.windowToken, 0
        )
    }

    fun showKeyboard() {
        // Focus is requested even when the fragment has no activity; only the keyboard request is
        // skipped then.
        binding.sourceEdit.requestFocus()
        val activity = activity ?: return
        (activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager).showSoftInput(
            binding.sourceEdit, 0
        )
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.source_copy -> {
                val context = v.context
                // A null text means nothing is copied and no toast or event is sent; the event's
                // type is 1 for the source text and 2 for the translation.
                val text = binding.sourceEdit.text ?: return
                context.clipboard("Contrast", text)

                Toast.makeText(v.context, R.string.copied_toast_contrast, Toast.LENGTH_SHORT).show()
                trackEventWithParams("PT_edit_copy", hashMapOf("type" to "1"))
            }

            R.id.target_copy -> {
                val context = v.context
                val text = binding.targetText.text ?: return
                context.clipboard("Contrast", text)

                Toast.makeText(v.context, R.string.copied_toast_contrast, Toast.LENGTH_SHORT).show()
                trackEventWithParams("PT_edit_copy", hashMapOf("type" to "2"))
            }
        }
    }
}

/**
 * Rewires the action button on each focus change of the source field; each call replaces the
 * button's click listener rather than adding another.
 */
internal class SourceEditFocusListener(val fragment: ContrastEditFragment) :
    View.OnFocusChangeListener {
    override fun onFocusChange(v: View?, hasFocus: Boolean) {
        // On focus the button shows the edit selector and its click translates; on focus
        // loss only a click handler is installed, so the icon changes on the next click, not
        // at once.
        if (hasFocus) {
            fragment.binding.contrastEdit.setImageResource(R.drawable.source_edit_selector)
            fragment.binding.contrastEdit.setOnClickListener(TranslateClickListener(this))
        } else {
            fragment.binding.contrastEdit.setOnClickListener {
                if (fragment.binding.sourceEdit.text?.isEmpty() == false) {
                    fragment.binding.contrastEdit
                        .setImageResource(R.drawable.source_edit_clear_selector)
                    // This handler is installed by the first click, so clearing the text takes a
                    // second click.
                    fragment.binding.contrastEdit.setOnClickListener {
                        fragment.binding.sourceEdit.text?.clear()
                        // A delete key down and up are dispatched after the text is cleared, so
                        // the field's key handling also receives a delete on the now empty text.
                        fragment.binding.sourceEdit.dispatchKeyEvent(
                            KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL)
                        )
                        fragment.binding.sourceEdit.dispatchKeyEvent(
                            KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DEL)
                        )
                        // After clearing, the icon returns to the edit selector only if the field
                        // has focus; otherwise the clear icon stays.
                        if (fragment.binding.sourceEdit.hasFocus()) {
                            fragment.binding.contrastEdit.setImageResource(R.drawable.source_edit_selector)
                        }
                    }
                } else {
                    // With empty text the button shows the voice icon and its click does nothing.
                    fragment.binding.contrastEdit.setImageResource(R.drawable.ic_source_edit_voice)
                    fragment.binding.contrastEdit.setOnClickListener { }
                }
            }
        }
    }
}

package app.translate.contrast

import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import app.photo.translation.databinding.ContrastEditFragmentBinding
import com.photo.translation.R

class ContrastEditFragment : Fragment(R.layout.contrast_edit_fragment) {

    private lateinit var binding: ContrastEditFragmentBinding

    private val viewModel by viewModels<EmptyViewModel>() {
        ContrastViewModelFactory()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Keeps the binding for the listener below, which reads it through the fragment reference
        // on every focus change.
        binding = ContrastEditFragmentBinding.bind(view)
        binding.run {
            sourceEditText.onFocusChangeListener =
                SourceEditFocusListener(this@ContrastEditFragment)
        }
    }

    internal class SourceEditFocusListener(private val fragment: ContrastEditFragment) :
        View.OnFocusChangeListener {
        override fun onFocusChange(v: View?, hasFocus: Boolean) {
            // On focus the button shows the edit selector and its click does nothing; on focus
            // loss only a click handler is installed, so the icon changes on the next click, not
            // at once.
            if (hasFocus) {
                (fragment.binding.sourceEditButton).setImageResource(R.drawable.source_edit_selector)
                (fragment.binding.sourceEditButton).setOnClickListener {

                }
            } else {
                (fragment.binding.sourceEditButton).setOnClickListener {
                    // Checked at click time: non-empty text turns the button into a clear button,
                    // empty text shows the voice icon with a no-op click.
                    if (fragment.binding.sourceEditText.text?.isEmpty() == false) {
                        (fragment.binding.sourceEditButton)
                            .setImageResource(R.drawable.source_edit_clear_selector)
                        (fragment.binding.sourceEditButton).setOnClickListener {
                            fragment.binding.sourceEditText.text?.clear()
                            // After clear(), a DEL key down and up pair is sent so listeners
                            // watching key events also see a deletion.
                            fragment.binding.sourceEditText.dispatchKeyEvent(
                                KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL)
                            )
                            fragment.binding.sourceEditText.dispatchKeyEvent(
                                KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DEL)
                            )
                            // The clear handler stays attached after clearing; the icon reverts to
                            // the edit selector only while the field still has focus.
                            if (fragment.binding.sourceEditText.hasFocus()) {
                                (fragment.binding.sourceEditButton).setImageResource(R.drawable.source_edit_selector)
                            }
                        }
                    } else {
                        (fragment.binding.sourceEditButton).setImageResource(R.drawable.ic_source_edit_voice)
                        (fragment.binding.sourceEditButton).setOnClickListener { }
                    }
                }
            }
        }
    }
}

/*
 * A tap opens the keyboard through the focus listener's fragment, then tracks the edit event.
 */
package app.translate.contrast

import android.view.View
import app.ocr.photo.transform.trackEvent

internal class EditClickListener(private val focusListener: SourceEditFocusListener) : View.OnClickListener {
    override fun onClick(v: View) {
        focusListener.fragment.showKeyboard()
        trackEvent("PT_edit_edit")
    }
}

/*
 * Copies a row's source and translated text to the clipboard, joined by one space, then logs an
 * event and shows a toast.
 */
package app.translate.contrast

import android.view.View
import android.widget.Toast
import app.ocr.photo.transform.clipboard
import app.ocr.photo.transform.trackEvent
import com.photo.translation.R

class CopyClickListener(val holder: ContrastAdapter.ContrastViewHolder) : View.OnClickListener {
    override fun onClick(v: View) {
        val context = v.context
        context.clipboard("Contrast", "${holder.sourceText.text} ${holder.targetText.text}")

        trackEvent("PT_contrast_copy")
        Toast.makeText(v.context, R.string.copied_toast_contrast, Toast.LENGTH_SHORT).show()
    }
}

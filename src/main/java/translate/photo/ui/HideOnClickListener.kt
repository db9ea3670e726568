package translate.photo.ui

import android.view.View

/**
 * Hides a visible clicked view as INVISIBLE, so it keeps its layout space.
 */
object HideOnClickListener : View.OnClickListener {
    override fun onClick(view: View) {
        if (view.visibility == View.VISIBLE) {
            view.visibility = View.INVISIBLE
        }
    }
}

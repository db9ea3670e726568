package translate.photo.ui

import android.view.View
import com.cylerex.translate.test.TestActivity

/**
 * Toggles the text-area image (overlayImageView) between visible and invisible on each click, whatever view was clicked.
 */
class ImageToggleClickListener(val activity: TestActivity) : View.OnClickListener {
    override fun onClick(view: View) {
        if (activity.binding.overlayImageView.visibility == View.VISIBLE) {
            activity.binding.overlayImageView.visibility = View.INVISIBLE
        } else {
            activity.binding.overlayImageView.visibility = View.VISIBLE
        }
    }
}

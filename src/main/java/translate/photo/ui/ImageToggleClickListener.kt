package translate.photo.ui

import android.view.View
import com.cylerex.translate.test.TestActivity

/**
 * Toggles imageView4 between visible and invisible on each click, whatever view was clicked.
 */
class ImageToggleClickListener(val activity: TestActivity) : View.OnClickListener {
    override fun onClick(view: View) {
        if (activity.binding.imageView4.visibility == View.VISIBLE) {
            activity.binding.imageView4.visibility = View.INVISIBLE
        } else {
            activity.binding.imageView4.visibility = View.VISIBLE
        }
    }
}

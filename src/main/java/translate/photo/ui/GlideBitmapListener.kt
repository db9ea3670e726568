/*
 * Glide request listener: when a bitmap loads, it runs activity.getTextArea on Dispatchers.Default
 * and then shows the result in the overlay image view. Back in lifecycleScope, which runs on the
 * main thread, the image view is updated. Both callbacks return false, so Glide still hands the
 * resource or failure to its target.
 */
package translate.photo.ui

import android.graphics.Bitmap
import androidx.lifecycle.lifecycleScope
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.cylerex.translate.test.TestActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class GlideBitmapListener(val activity: TestActivity) : RequestListener<Bitmap> {
    override fun onResourceReady(
        resource: Bitmap, model: Any?, target: Target<Bitmap>?,
        dataSource: DataSource?, isFirstResource: Boolean
    ): Boolean {

        // Waits until the activity is at least CREATED; the scope cancels the work on destroy.
        activity.lifecycleScope.launchWhenCreated {
            var textAreaBitmap: Bitmap? = null
            withContext(Dispatchers.Default) {
                textAreaBitmap = activity.getTextArea(resource)
            }
            activity.binding.overlayImageView.setImageBitmap(textAreaBitmap)
        }

        return false
    }

    override fun onLoadFailed(
        e: GlideException?,
        model: Any?,
        target: Target<Bitmap>?,
        isFirstResource: Boolean
    ): Boolean {
        return false
    }
}

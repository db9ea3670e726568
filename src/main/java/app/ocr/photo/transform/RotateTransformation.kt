/*
 * Rotates a bitmap by a fixed angle as a Glide transformation, drawing it through a rotation
 * matrix with filtering turned on.
 */
package app.ocr.photo.transform

import android.graphics.Bitmap
import android.graphics.Matrix
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation
import java.security.MessageDigest

class RotateTransformation(private var degrees: Float) :
    BitmapTransformation() {
    override fun transform(
        pool: BitmapPool,
        toTransform: Bitmap,
        outWidth: Int,
        outHeight: Int
    ): Bitmap {
        val matrix = Matrix()
        matrix.postRotate(degrees)
        // The result takes the rotated bounds, so turning a 400x300 bitmap by 90 degrees gives
        // 300x400; the pool and the requested out sizes are not used.
        return Bitmap.createBitmap(
            toTransform,
            0,
            0,
            toTransform.width,
            toTransform.height,
            matrix,
            true
        )
    }

    override fun updateDiskCacheKey(messageDigest: MessageDigest) {
        // 不处理
    }
}

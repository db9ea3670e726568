package com.cylerex.translate.camera

import android.graphics.Bitmap
import android.view.View
import com.otaliastudios.cameraview.controls.Facing
import com.otaliastudios.cameraview.controls.PictureFormat
import ui.config.ThemeParams
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.photo.translation.R

// Shows a loaded image in the preview and translates it, or shows the fail toast
internal class GlideImageRequestListener(val fragment: CameraFragment) :
    RequestListener<Bitmap> {
    override fun onLoadFailed(
        e : GlideException?,
        model : Any?,
        target : Target<Bitmap>?,
        isFirstResource : Boolean
    ) : Boolean {
        // Return true to indicate the resource consumption is handled otherwise false (Glide).
        fragment.binding.failToast.visibility = View.VISIBLE
        fragment.binding.failToastText.text = fragment.getString(R.string.load_image_fail)
        // The toast hides itself 2 seconds later. A repeated failure posts another hide without
        // cancelling the earlier one.
        fragment.binding.failToast.postDelayed(HideFailToastRunnable(this), 2000)
        // Clears the translate state so a failed load leaves no pending work behind.
        fragment.mState.clear()
        // Returning false lets Glide still notify the target of the failure.
        return false
    }

    override fun onResourceReady(
        resource : Bitmap,
        model : Any?,
        target : Target<Bitmap>?,
        dataSource : DataSource?,
        isFirstResource : Boolean
    ) : Boolean {
        // Image loaded successfully, show the preview and start translating it
        fragment.binding.ivPreview.visibility = View.VISIBLE
        // Falls back to "en" when no language has been chosen yet; the target falls back to "en"
        // as well.
        val sourceLanguageCode = fragment.translateViewModel.getSourceLanguageLive(fragment.mState).value ?: "en"
        val targetLanguageCode = fragment.translateViewModel.getTargetLanguageLive(fragment.mState).value ?: "en"
        fragment.showProgressBar()
        // Metadata is only built from the first loaded bitmap, for example 1080x1920 with rotation
        // 0. Metadata that is already set is kept.
        if (fragment.mMetadata == null) {
            val width = resource.width
            val height = resource.height
            fragment.mMetadata = ThemeParams(
                width, height, 0,
                Facing.BACK, PictureFormat.JPEG
            )
        }
        // Started after the progress bar is shown and the metadata is set, so translation can rely
        // on both.
        fragment.mState.applyTranslation(resource, sourceLanguageCode, targetLanguageCode)
        // Return true to indicate the resource consumption is handled otherwise false (Glide).
        return false
    }
}

package com.cylerex.translate.test

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.bumptech.glide.Glide
import com.cylerex.translate.ocr.OcrController
import com.photo.translation.R
import translate.photo.ui.GlideBitmapListener
import translate.photo.ui.HideOnClickListener
import translate.photo.ui.ImageToggleClickListener
import ui.binding.CameraOverlayBinding

/**
 * Debug screen: shows the picture given as the intent's data and, over it, only the text areas
 * that OcrController finds in it.
 */
class TestActivity : AppCompatActivity() {

    lateinit var binding: CameraOverlayBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = CameraOverlayBinding.bind(layoutInflater.inflate(R.layout.test_activity, null))
        setContentView(binding.root)

        binding.overlayScreenshot.setOnClickListener(ImageToggleClickListener(this))
        binding.overlayImageView.setOnClickListener(HideOnClickListener)
        Glide.with(this).asBitmap().load(intent.data)
            .listener(GlideBitmapListener(this)).into(binding.overlayScreenshot)
    }

    /**
     * A bitmap of the same size that keeps only the pixels inside the detected text areas.
     */
    fun getTextArea(bitmap: Bitmap): Bitmap {
        val controller = OcrController()
        controller.setBitmap(bitmap)
        // A new ARGB_8888 bitmap starts fully transparent, so everything outside the areas stays
        // transparent.
        val areas = Bitmap.createBitmap(bitmap.width, bitmap.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(areas)
        // Using the same rect as source and destination copies each area unscaled to its own
        // place; null rects leave the bitmap empty.
        controller.getRects()?.forEach { canvas.drawBitmap(bitmap, it, it, null) }
        // Released once the rects have been drawn.
        controller.release()
        return areas
    }
}

/*
 * Pairs an optional bitmap with an integer array of colors.
 */
package com.cylerex.translate.ocr.datasource

import android.graphics.Bitmap
import androidx.annotation.Keep

@Keep
data class RenderSource(
    var bitmap: Bitmap? = null,
    var colors: IntArray
)

package com.cylerex.translate.ocr.result

import android.graphics.Rect
import androidx.annotation.Keep

/**
 * Rect is mutable, so editing it changes this block's equals and hashCode.
 */
@Keep
data class Block(
    val text: String,
    val rect: Rect
)

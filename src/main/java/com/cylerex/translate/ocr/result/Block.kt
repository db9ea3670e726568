/*
 * A text string paired with its Rect, Parcelable so a Bundle can carry it.
 */
package com.cylerex.translate.ocr.result

import android.graphics.Rect
import android.os.Parcelable
import androidx.annotation.Keep
import kotlinx.parcelize.Parcelize

@Keep
@Parcelize
data class Block(
    val text: String,
    val rect: Rect
) : Parcelable


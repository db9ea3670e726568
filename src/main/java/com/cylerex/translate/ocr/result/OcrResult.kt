package com.cylerex.translate.ocr.result

import android.os.Parcelable
import androidx.annotation.Keep
import kotlinx.parcelize.Parcelize

/**
 * The text blocks recognised in one image, in reading order.
 */
@Keep
@Parcelize
data class OcrResult(val blocks: List<Block>) : Parcelable

/*
 * Parcelable holder for the optional list of translated texts.
 */
package com.cylerex.translate.network

import android.os.Parcelable
import androidx.annotation.Keep
import kotlinx.parcelize.Parcelize

@Keep
@Parcelize
data class Result(
    /**
     * 翻译结果
     */
    var texts: List<String>? = null,
) : Parcelable


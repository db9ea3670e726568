/*
 * Parcelable reply from the translate call: a success flag, an optional message and the Result.
 */
package com.cylerex.translate.network

import android.os.Parcelable
import androidx.annotation.Keep
import kotlinx.parcelize.Parcelize

@Keep
@Parcelize
data class TransResponse(
    var isSuccess: Boolean = true,
    var message: String? = null,
    var result: Result? = null
) : Parcelable


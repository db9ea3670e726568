package com.cylerex.translate.network

import androidx.annotation.Keep

/**
 * Defaults mean an empty body parses as success with no result.
 */
@Keep
data class TransResponse(
    var isSuccess: Boolean = true,
    var message: String? = null,
    var result: Result? = null
)

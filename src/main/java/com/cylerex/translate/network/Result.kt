package com.cylerex.translate.network

import androidx.annotation.Keep

/**
 * Kept so JSON field names survive shrinking; texts stays null when the response omits them.
 */
@Keep
data class Result(
    /**
     * 翻译结果
     */
    var texts: List<String>? = null,
)

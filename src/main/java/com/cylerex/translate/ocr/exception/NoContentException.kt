/*
 * Plain Exception subclass whose message is optional and null by default.
 */
package com.cylerex.translate.ocr.exception

import androidx.annotation.Keep

@Keep
class NoContentException(msg: String? = null) : Exception(msg)

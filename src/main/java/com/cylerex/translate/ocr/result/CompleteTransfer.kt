/*
 * Wraps a CompleteResult in a Binder so a Bundle carries the object itself, not a parceled copy.
 */
package com.cylerex.translate.ocr.result

import android.os.Binder
import androidx.annotation.Keep
import com.cylerex.translate.ocr.datasource.CompleteResult

@Keep
data class CompleteTransfer(
    var completeResult: CompleteResult?
) : Binder() {
}

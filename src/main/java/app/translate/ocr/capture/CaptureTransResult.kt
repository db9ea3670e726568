/*
 * Pairs a capture with its translation and OCR maps, both keyed by Int and nullable, plus a
 * mutable selected index.
 */
package app.translate.ocr.capture

import com.cylerex.translate.network.TransResponse
import com.cylerex.translate.ocr.result.OcrResult

data class CaptureTransResult(val captureResult: CaptureResult, var transMap: MutableMap<Int, TransResponse?>?, var ocrResultMap: MutableMap<Int, OcrResult>?) {
    var selectedIndex = -1
}

/*
 * Emits a throwable as a failed Result into a CompleteResult flow collector.
 */
package app.ocr

import com.cylerex.translate.ocr.datasource.CompleteResult

import kotlinx.coroutines.flow.FlowCollector

suspend fun FlowCollector<Result<CompleteResult>>.exceptionResult(throwable: Throwable) {
    emit(Result.failure(throwable))
}

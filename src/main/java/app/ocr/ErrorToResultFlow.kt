/*
 * Emits a caught throwable as Result.failure, so collectors receive errors as values instead of
 * exceptions.
 */
package app.ocr

import com.cylerex.translate.ocr.datasource.CompleteResult
import kotlinx.coroutines.flow.FlowCollector

/**
 * 异常转结果
 */
class ErrorToResultFlow {
    suspend operator fun invoke(flowCollector: FlowCollector<Result<CompleteResult>>,cause: Throwable) {
        flowCollector.emit(Result.failure(cause))
    }
}

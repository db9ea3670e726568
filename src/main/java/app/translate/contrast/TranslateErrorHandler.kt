/*
 * Emits a caught error as a failure Result instead of rethrowing it.
 */
package app.translate.contrast

import com.cylerex.translate.network.TransResponse
import kotlinx.coroutines.flow.FlowCollector

suspend fun FlowCollector<Result<TransResponse>>.translateErrorHandler(it: Throwable) {
    emit(Result.failure(it))
}

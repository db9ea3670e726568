package com.cylerex.translate.base.view.wheel

import kotlinx.coroutines.flow.FlowCollector

// Catch handler for a flow of Int: prints the caught error
internal class ErrorLoggingCollector : suspend (FlowCollector<Int>, Throwable) -> Unit {
    /**
     * Only logs the error; nothing is emitted to the collector, so the flow just completes after
     * the failure.
     */
    override suspend fun invoke(collector : FlowCollector<Int>, error : Throwable) {
        error.printStackTrace()
    }
}

package app.translate.contrast

import android.content.Context
import app.translate.TranslateClient
import com.cylerex.translate.network.TransResponse
import kotlinx.coroutines.flow.flow

fun translateFlow(context: Context, sourceLang: String, targetLang: String, query: List<String>) = flow<Result<TransResponse>> {
    // lazily create the shared client with double-checked locking
    if (TranslateClient.instance == null) {
        synchronized(TranslateClient::class.java) {
            if (TranslateClient.instance == null) {
                TranslateClient.instance = TranslateClient(context.applicationContext)
            }
        }
    }
    // Only success is emitted here; a refused request (null) and thrown errors reach the
    // collector as errors unless caught upstream.

    val response = TranslateClient.instance!!.translate(sourceLang, targetLang, query)
    emit(Result.success(checkNotNull(response)))
}

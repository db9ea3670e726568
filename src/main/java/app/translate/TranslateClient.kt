package app.translate

import android.content.Context
import com.cylerex.PhotoTranslateController
import com.cylerex.translate.network.TransRequest
import com.cylerex.translate.network.TransResponse
import com.cylerex.translate.network.service.ApiService
import com.photo.translation.R
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import java.io.IOException
import java.security.MessageDigest

import java.util.UUID

/**
 * Client of the translation server at the base URL set in R.string.translate_server_url. Each
 * request is signed: sig is the lowercase hex SHA-256 of
 * app_key + from + to + timestamp + nonce + app_secret.
 */
class TranslateClient(context: Context) {

    private val service: ApiService = Retrofit.Builder()
        .baseUrl(context.getString(R.string.translate_server_url))
        .addConverterFactory(GsonConverterFactory.create())
        .build()
        .create(ApiService::class.java)

    /**
     * Returns null when the server refuses the request (isSuccess false) or cannot be reached.
     */
    suspend fun translate(from: String, to: String, texts: List<String?>): TransResponse? {
        val appKey = PhotoTranslateController.serverAppKey
        val timestamp = System.currentTimeMillis()
        // A new timestamp and nonce on each call give every request a different signature.
        val nonce = UUID.randomUUID().toString()
        // %02x prints a Byte unsigned with two digits: -1 gives "ff" and 10 gives "0a". The
        // 32-byte digest makes 64 characters.
        val sig = MessageDigest.getInstance("SHA-256")
            .digest("$appKey$from$to$timestamp$nonce${PhotoTranslateController.serverAppSecret}".toByteArray())
            .joinToString("") { "%02x".format(it) }
        // Null texts are sent as "" so positions are kept. Arguments follow TransRequest's order,
        // with to before from.
        val request = TransRequest(appKey, to, texts.map { it ?: "" }, from, timestamp, nonce, sig)
        // Only IOException becomes null; other exceptions reach the caller.
        return try {
            service.translate(request)?.takeIf { it.isSuccess }
        } catch (e: IOException) {
            null
        }
    }

    companion object {
        @Volatile
        var instance: TranslateClient? = null

        /**
         * Double-checked: the second check under the lock stops two threads each building a
         * client. Only the application context is kept.
         */
        fun getInstance(context: Context): TranslateClient = instance ?: synchronized(this) {
            instance ?: TranslateClient(context.applicationContext).also { instance = it }
        }
    }
}

/*
 * Retrofit interface whose suspend translate method posts a TransRequest body to the v2/translate
 * path and returns a TransResponse or null.
 */
package com.cylerex.translate.network.service

import androidx.annotation.Keep
import com.cylerex.translate.network.TransRequest
import com.cylerex.translate.network.TransResponse
import retrofit2.http.Body
import retrofit2.http.POST

@Keep
interface ApiService {

    /**
     * 方法：post
     */
    @POST("v2/translate")
    suspend fun translate(@Body request: TransRequest): TransResponse?

}

package com.cylerex.translate.network

import androidx.annotation.Keep

/**
 * 请求体
 */
@Keep
data class TransRequest(
    /**
     * 用户appkey
     */
    var app_key: String?,
    /**
     * 目标语言
     */
    var to: String?,
    /**
     * 待翻译内容
     */
    var texts: List<String>?,
    /**
     * 源语言
     */
    var from: String?,
    /**
     * 时间戳
     */
    var timestamp: Long,
    /**
     * 随机串
     */
    var nonce: String?,
    /**
     * 签名值
     */
    var sig: String?,
)

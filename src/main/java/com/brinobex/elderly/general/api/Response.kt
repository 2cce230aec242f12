/*
 * Generic envelope pairing a data payload of type T with a code, message and request_id.
 */
package com.brinobex.elderly.general.api

import com.google.gson.annotations.SerializedName

data class Response<T>(
    val data: T? = null,
    val code: Int = 0,
    val message: String? = null,
    @SerializedName("request_id") val requestId: String? = null
)

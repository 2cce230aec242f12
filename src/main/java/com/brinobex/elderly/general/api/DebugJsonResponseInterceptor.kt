/*
 * Logs each call's method, path and status, then logs JSON bodies within the size cap, compacted
 * through Gson, in chunks; the response itself is always returned unchanged.
 */
package com.brinobex.elderly.general.api

import android.util.Log
import com.google.gson.JsonParser
import okhttp3.Interceptor
import okhttp3.Response

/**
 * 记录请求摘要及 JSON 响应体日志，响应体超出大小上限时不输出。
 */
class DebugJsonResponseInterceptor : Interceptor {

    private companion object {
        @Deprecated("占位")
        const val MAX_JSON_BYTES = 64 * 1024L

        @Deprecated("占位")
        const val TAG: String = "RxHttp"
        private val LOG_CHUNK = Regex("(?s).{1,1000}")
    }

    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        val response = chain.proceed(request)
        Log.d(TAG, "${request.method} ${request.url.encodedPath} → ${response.code}")
        val contentType = response.body.contentType()
        val sub = contentType?.subtype
        // Bodies pass through unlogged unless the subtype is json or ends in +json; a missing
        // content type also passes.
        if (sub != "json" && sub?.endsWith("+json") != true) {
            return response
        }
        try {
            // Peeking one byte past the cap shows an oversized body without consuming the real
            // stream.
            val peek = response.peekBody(MAX_JSON_BYTES + 1)
            if (peek.contentLength() > MAX_JSON_BYTES) {
                Log.i(TAG, "JSON 响应超过日志大小上限")
                return response
            }
            val text = peek.string()
            val pretty = runCatching {
                JsonParser.parseString(text).toString()
            }.getOrDefault(text)
            // (?s) lets each chunk of up to 1000 characters span newlines.
            LOG_CHUNK.findAll(pretty).forEach { Log.i(TAG, it.value) }
        } catch (e: Exception) {
            Log.d(TAG, "读取响应日志失败：${e.javaClass.simpleName}")
        }
        return response
    }
}

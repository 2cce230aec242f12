/*
 * Wraps OkHttp calls so that I/O failures become NetworkRequestException with a user-facing
 * message, whether they happen while executing the call or later while reading the response body.
 * Before the failure is converted, it is passed to an optional callback. Cancelled calls and
 * exceptions that are already NetworkRequestException pass through unchanged, so a failure is
 * never wrapped or reported twice.
 */
package com.brinobex.elderly.general.api

import java.io.IOException

import okhttp3.Interceptor
import okhttp3.MediaType
import okhttp3.Request
import okhttp3.Response
import okhttp3.ResponseBody

import okio.Buffer
import okio.BufferedSource
import okio.ForwardingSource
import okio.buffer

class NetworkErrorInterceptor(
    private val onFailure: (Request, IOException) -> Unit = { _, _ -> },
) : Interceptor {

    @Throws(IOException::class)
    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        val response = try {
            chain.proceed(request)
        } catch (error: IOException) {
            throw userFacingFailure(error, chain.call().isCanceled(), request)
        }

        val responseBody = response.body
        val source = responseBody.source()
        // Failures while reading the body are mapped the same way as failures of the call itself.
        val safeSource = object : ForwardingSource(source) {
            @Throws(IOException::class)
            override fun read(sink: Buffer, byteCount: Long): Long {
                return try {
                    super.read(sink, byteCount)
                } catch (error: IOException) {
                    throw userFacingFailure(error, chain.call().isCanceled(), request)
                }
            }
        }.buffer()
        // The replacement body keeps the original content type and length but hands out only the
        // guarded source, so every read by a consumer goes through the mapping.
        val wrappedBody = object : ResponseBody() {
            override fun contentType(): MediaType? = responseBody.contentType()

            override fun contentLength(): Long = responseBody.contentLength()

            override fun source(): BufferedSource = safeSource
        }
        return response.newBuilder()
            .body(wrappedBody)
            .build()
    }

    private fun userFacingFailure(
        error: IOException,
        canceled: Boolean,
        request: Request,
    ): IOException {
        // Cancellation errors, or errors an inner layer already wrapped, are rethrown as they are
        // and skip the callback.
        if (canceled || error is NetworkRequestException) return error

        // runCatching stops an exception thrown by the callback from replacing the original
        // network failure.
        runCatching { onFailure(request, error) }
        return NetworkRequestException(
            message = AuthErrorMapper.errorMessage(error, "请求失败，请稍后重试"),
            cause = error,
        )
    }
}

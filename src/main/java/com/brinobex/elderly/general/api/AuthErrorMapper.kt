/*
 * Turns failures from RxHttp and OkHttp calls into codes and short Chinese messages for the user.
 * errorCode pulls a status or API code out of an exception. normalizeApiMessage maps that code and
 * the server text to a display message, or to null. errorMessage adds network detection and a
 * fallback from the caller. parseHttpError reads an error response body into an
 * ApiResponseException that also carries field errors and an audit status.
 */
package com.brinobex.elderly.general.api

import com.google.gson.JsonObject
import com.google.gson.JsonParser

import java.io.IOException
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.concurrent.TimeoutException

import kotlinx.coroutines.TimeoutCancellationException

import okhttp3.Response

import rxhttp.wrapper.exception.HttpStatusCodeException
import rxhttp.wrapper.exception.ParseException

object AuthErrorMapper {
    const val TOKEN_EXPIRED_MESSAGE = "登录状态已失效，请重新登录"
    private const val NETWORK_UNAVAILABLE_MESSAGE = "网络连接异常，请检查网络后重试"
    private const val DEVICE_UNBOUND_MESSAGE = "该设备未绑定机构，请联系管理员处理"

    /**
     * Rules are checked in order, so a 401 wins over any server text. Code "503" gives the busy
     * message. "429" keeps the server text only if isUserMessage accepts it. Text naming both
     * "unbound" and "institution" maps to the fixed unbound message, and other CJK text passes
     * through. Everything else returns null, so the caller picks a fallback.
     */
    fun normalizeApiMessage(code: String?, message: String?): String? {
        val safeMessage = message.orEmpty()
        return when {
            isTokenExpiredCode(code) -> TOKEN_EXPIRED_MESSAGE
            code?.toIntOrNull()?.let { it in 500..599 } == true -> "系统繁忙，请稍后重试"
            code == "429" -> safeMessage.takeIf(::isUserMessage) ?: "操作过于频繁，请明天再试"
            "未绑定" in safeMessage && "机构" in safeMessage -> DEVICE_UNBOUND_MESSAGE
            isUserMessage(safeMessage) -> message
            else -> null
        }
    }

    fun isTokenExpiredCode(code: String?): Boolean = code == "401"

    /**
     * Network failures are checked first, so a wrapped timeout shows the network message unless an
     * HTTP or parse exception comes earlier in the cause chain.
     */
    fun errorMessage(error: Throwable, fallback: String): String {
        if (isNetworkError(error)) {
            return NETWORK_UNAVAILABLE_MESSAGE
        }
        return normalizeApiMessage(errorCode(error), error.message) ?: fallback
    }

    /**
     * Only the two RxHttp exception types carry a code. Any other error yields null, so
     * normalizeApiMessage judges it by its message text alone.
     */
    fun errorCode(error: Throwable): String? = when (error) {
        is ParseException -> error.errorCode
        is HttpStatusCodeException -> error.statusCode.toString()
        else -> null
    }

    /**
     * Reads and closes the response body, so it cannot be read again, and `!!` throws if there is
     * no body. Text that is not JSON leaves json null and gives the generic failure message.
     */
    internal fun parseHttpError(response: Response): ParseException {
        val text = response.body!!.use { it.string() }
        val json = runCatching { JsonParser.parseString(text) as? JsonObject }.getOrNull()
        val message = json?.get("message")
            ?.takeIf { it.isJsonPrimitive }
            ?.asString
        val data = json?.get("data") as? JsonObject
        val auditStatus = data?.get("audit_status")
            ?.takeIf { it.isJsonPrimitive }
            ?.let { runCatching { it.asInt }.getOrNull() }
        // `errors` under `data` is preferred over a top-level `errors`.
        val errors = (data?.get("errors") ?: json?.get("errors")) as? JsonObject
        // Keeps the first non-blank message of each field.
        val fields = errors?.entrySet()?.mapNotNull { (key, value) ->
            val first = if (value.isJsonArray) value.asJsonArray.firstOrNull() else value
            val text = first
                ?.takeIf { it.isJsonPrimitive }
                ?.asString
                ?.takeIf { it.isNotBlank() }
            text?.let { key to it }
        }?.toMap().orEmpty()
        return ApiResponseException(
            code = response.code.toString(),
            message = normalizeApiMessage(response.code.toString(), message)
                ?: "请求失败，请稍后重试",
            response = response,
            fieldErrors = fields,
            auditStatus = auditStatus
        )
    }

    // Text with CJK characters and no markup is shown to the user as is.
    private fun isUserMessage(message: String): Boolean =
        message.any { it.code in 0x4E00..0x9FFF } && '<' !in message

    /**
     * Walks the cause chain, and `visited` stops cycles. An HTTP status or parse exception means
     * the server answered, so it returns false even if a deeper cause is an IOException.
     */
    fun isNetworkError(error: Throwable): Boolean {
        var current: Throwable? = error
        val visited = mutableSetOf<Throwable>()
        while (current != null && visited.add(current)) {
            if (current is ParseException || current is HttpStatusCodeException) {
                return false
            }
            // UnknownHostException, SocketTimeoutException and ConnectException are IOException
            // subclasses. The message checks catch wrapped errors whose type alone is not matched.
            if (current is UnknownHostException ||
                current is SocketTimeoutException ||
                current is TimeoutException ||
                current is TimeoutCancellationException ||
                current is ConnectException ||
                current is IOException ||
                current.message?.contains("timeout", ignoreCase = true) == true ||
                current.message?.contains("Unable to resolve host", ignoreCase = true) == true ||
                current.message?.contains("网络不可用") == true ||
                current.message?.contains("无网络") == true
            ) {
                return true
            }
            current = current.cause
        }
        return false
    }
}

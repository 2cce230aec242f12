/*
 * Turns an OkHttp response into a value of type T for RxHttp. It rejects HTTP 401, other
 * unsuccessful HTTP statuses and non-success business codes before any decoding happens. Otherwise
 * the body is read as a JSON envelope: its code decides success, its message feeds error text, and
 * its data field is converted with Gson to types[0]. Both token-expiry paths call the overridable
 * onTokenExpired before the error is thrown.
 */
package com.brinobex.elderly.general.api

import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.io.IOException
import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type
import rxhttp.wrapper.exception.ParseException
import rxhttp.wrapper.parse.TypeParser

open class ResponseParser<T> : TypeParser<T> {
    protected constructor() : super()
    constructor(type: Type) : super(type)

    @Throws(IOException::class)
    override fun onParse(response: okhttp3.Response): T {
        // The body is never read on this path, so it is closed before throwing.
        if (response.code == TOKEN_EXPIRED_HTTP_CODE) {
            response.body.close()
            onTokenExpired(response)
            throw ParseException(TOKEN_EXPIRED_HTTP_CODE.toString(), "登录状态已失效，请重新登录", response)
        }
        if (!response.isSuccessful) {
            throw AuthErrorMapper.parseHttpError(response)
        }

        val type: Type = types[0]
        //兼容处理code非0的情况
        val body = response.body.string()
        val root = JsonParser.parseString(body)
        val dataObj = root.asJsonObject
        val message = dataObj.stringOrNull("message")
        // A missing or non-numeric code reads as 0, which counts as success, so a body without a
        // code field is decoded normally.
        val code = dataObj.intOrDefault("code")
        if (!isSuccessBusinessCode(code)) {
            if (AuthErrorMapper.isTokenExpiredCode(code.toString())) {
                onTokenExpired(response)
            }
            // audit_status is read only when data is an object holding a primitive; anything not
            // readable as an int becomes null.
            val auditStatus = dataObj.get("data")
                ?.takeIf(JsonElement::isJsonObject)
                ?.asJsonObject
                ?.get("audit_status")
                ?.takeIf(JsonElement::isJsonPrimitive)
                ?.let { runCatching { it.asInt }.getOrNull() }
            // Only code 422 together with audit_status 2 raises ApiResponseException carrying that
            // status; 422 with any other status falls through to the generic ParseException.
            if (code == PHOTO_AUDIT_REJECTED_CODE && auditStatus == 2) {
                throw ApiResponseException(
                    code = code.toString(),
                    message = AuthErrorMapper.normalizeApiMessage(code.toString(), message) ?: "照片审核未通过",
                    response = response,
                    fieldErrors = emptyMap(),
                    auditStatus = auditStatus,
                )
            }
            throw ParseException(
                code.toString(),
                AuthErrorMapper.normalizeApiMessage(code.toString(), message) ?: "请求失败，请稍后重试",
                response
            )
        }
        val resultField = dataObj["data"]
        // For a String target with missing or null data, the envelope's message, or an empty
        // string, is returned instead of decoded data.
        if ((resultField != null && !resultField.isJsonNull) || type != String::class.java) {
            // An empty object where a collection is expected becomes an empty list
            if (resultField != null && resultField.isEmptyObject() && type.isCollectionType()) {
                return emptyList<Any?>() as T
            }
            return gson.fromJson(resultField, type)
        } else return (message ?: "") as T
    }

    /**
     * Hands the request's Authorization header to AuthSessionManager; called on HTTP 401 and on
     * business codes the mapper treats as token expiry.
     */
    protected open fun onTokenExpired(response: okhttp3.Response) {
        AuthSessionManager.handleTokenExpired(response.request.header("Authorization"))
    }

    private companion object {
        const val TOKEN_EXPIRED_HTTP_CODE = 401
        const val PHOTO_AUDIT_REJECTED_CODE = 422
        /**
         * Both 0 and 200 count as business success; any other value goes to the error branch.
         */
        val SUCCESS_CODES = setOf(0, 200)
        val gson = Gson()

        fun isSuccessBusinessCode(code: Int): Boolean = code in SUCCESS_CODES

        fun JsonObject.stringOrNull(name: String): String? =
            runCatching { get(name)?.asString }.getOrNull()

        fun JsonObject.intOrDefault(name: String): Int =
            runCatching { get(name)?.asInt }.getOrNull() ?: 0

        fun JsonElement.isEmptyObject(): Boolean =
            isJsonObject && asJsonObject.size() == 0

        /**
         * Parameterized types are unwrapped, so List<Foo> is checked through its raw List class;
         * types that are not classes, such as wildcards, return false.
         */
        fun Type.isCollectionType(): Boolean {
            val rawType = if (this is ParameterizedType) this.rawType else this
            return rawType is Class<*> && Collection::class.java.isAssignableFrom(rawType)
        }
    }
}

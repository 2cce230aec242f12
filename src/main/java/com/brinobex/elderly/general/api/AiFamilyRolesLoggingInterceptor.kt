/*
 * Passes every request on unchanged and inspects only the response for one exact encoded path. For
 * that path, it reads a copy of the body, parses it as JSON and logs the pretty-printed result one
 * line at a time.
 */
package com.brinobex.elderly.general.api

import cn.velravel.common.kt.logI
import com.google.gson.GsonBuilder
import com.google.gson.JsonParser
import okhttp3.Interceptor
import okhttp3.Response

/**
 * 日志拦截器：仅记录家庭角色接口 /api/elder/v7/family/roles 的响应体（格式化后逐行输出）。
 */
class AiFamilyRolesLoggingInterceptor : Interceptor {

    private companion object {
        const val LOG_TAG = "AiFamilyRoles"
        const val AI_FAMILY_ROLES_PATH = "/api/elder/v7/family/roles"

        /** peekBody 最大读取字节数 */
        const val MAX_LOG_BODY_BYTES = 1 * 1024 * 1024L
    }

    override fun intercept(chain: Interceptor.Chain): Response {
        val response = chain.proceed(chain.request())
        // This is an exact string match on the encoded path, so a trailing slash or a differently
        // encoded path skips logging.
        if (chain.request().url.encodedPath != AI_FAMILY_ROLES_PATH) {
            return response
        }

        // Any read or JSON parse failure is swallowed, so logging never changes or blocks the
        // returned response.
        runCatching {
            // peekBody copies up to 1 MiB without consuming the original body, so downstream code
            // can still read it in full.
            val bodyText = response.peekBody(MAX_LOG_BODY_BYTES).string()
            if (bodyText.isNotBlank()) {
                val formatted = GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create()
                    .toJson(JsonParser.parseString(bodyText))
                formatted.lines().forEach { line ->
                    logI(line, LOG_TAG)
                }
            }
        }
        return response
    }
}

/*
 * Refreshes the login token through ApiService and stores the new token and expiry in AppConfig,
 * logging failures instead of throwing them.
 */
package com.brinobex.elderly.general

import cn.velravel.common.kt.logE
import com.brinobex.elderly.general.api.ApiService
import com.brinobex.elderly.general.app.AppConfig
import java.util.concurrent.CancellationException

/**
 * 刷新登录 Token；若请求期间当前 Token 已变化，则忽略刷新结果。
 */
internal suspend fun refreshLoginToken(requestToken: String) {
    try {
        val response = ApiService.refreshToken()
        // If AppConfig.token no longer equals requestToken, the response is dropped so it cannot
        // overwrite a token set meanwhile.
        if (AppConfig.token != requestToken) return
        val hasValidToken = AppConfig.updateToken(response.token, response.expiresIn)
        if (!hasValidToken) {
            logE("Token 刷新响应缺少有效 token 或 expires_in", "MainActivity")
        }
    } catch (e: CancellationException) {
        // Rethrown so coroutine cancellation is not logged as a failed refresh.
        throw e
    } catch (e: Exception) {
        logE("Token 刷新失败：${e.message}", "MainActivity")
    }
}

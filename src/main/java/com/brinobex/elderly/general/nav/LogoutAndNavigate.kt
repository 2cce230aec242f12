/*
 * Logs the user out on the server, then always clears the local login and opens the login page,
 * even if the call fails or is cancelled.
 */
package com.brinobex.elderly.general.nav

import androidx.compose.runtime.MutableState
import androidx.navigation.NavHostController

import cn.velravel.common.kt.logE

import com.brinobex.elderly.general.api.ApiService
import com.brinobex.elderly.general.app.AppConfig

import java.util.concurrent.CancellationException

/**
 * 登出接口的异常不阻断本地会话清理和登录页导航。
 */
internal suspend fun logoutAndNavigate(
    navController: NavHostController,
    isLoggingOut: MutableState<Boolean>
) {
    try {
        try {
            ApiService.logout()
        } catch (cancelled: CancellationException) {
            // Rethrowing keeps coroutine cancellation from being logged as a server error, and the
            // finally block below still runs.
            throw cancelled
        } catch (e: Exception) {
            "退出登录接口调用失败：${e.message}".logE(logTitle = "NavGraph")
        }
    } finally {
        // Running in finally means cleanup and navigation happen on success, server failure and
        // cancellation alike.
        AppConfig.clearLogin()
        isLoggingOut.value = false
        navController.navigateToLogin()
    }
}

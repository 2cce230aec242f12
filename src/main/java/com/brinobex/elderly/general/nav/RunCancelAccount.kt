/*
 * Deletes the account on the server, then clears the local login, shows the success text and opens
 * the login screen. Any other exception is logged and shown as a mapped message, and the busy flag
 * is reset on every path.
 */
package com.brinobex.elderly.general.nav

import androidx.compose.runtime.MutableState
import androidx.navigation.NavHostController

import cn.velravel.common.kt.logE

import com.blankj.utilcode.util.ToastUtils
import com.brinobex.elderly.general.api.ApiService
import com.brinobex.elderly.general.api.AuthErrorMapper
import com.brinobex.elderly.general.app.AppConfig

import java.util.concurrent.CancellationException

internal suspend fun runCancelAccount(
    successText: String,
    navController: NavHostController,
    failedText: String,
    isCancelingAccount: MutableState<Boolean>,
) {
    try {
        try {
            ApiService.destroyAccount()
            // Runs only after destroyAccount returns, so a failed server call leaves the user
            // logged in.
            AppConfig.clearLogin()
            ToastUtils.showShort(successText)
            navController.navigateToLogin()
        } catch (e: CancellationException) {
            // Rethrown so that a cancelled coroutine is not shown as a failed cancellation.
            throw e
        } catch (e: Exception) {
            "注销账号接口调用失败：${e.message}".logE("NavGraph")
            ToastUtils.showShort(AuthErrorMapper.errorMessage(e, failedText))
        }
    } finally {
        isCancelingAccount.value = false
    }
}

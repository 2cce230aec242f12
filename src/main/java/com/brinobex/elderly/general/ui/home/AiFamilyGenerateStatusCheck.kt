/*
 * Asks the API for one role's generation status and raises the view model's failure flag when the
 * status is 3; other statuses leave the flag untouched.
 */
package com.brinobex.elderly.general.ui.home

import cn.velravel.common.kt.logE

import com.brinobex.elderly.general.api.ApiService

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope

internal class AiFamilyGenerateStatusCheck(
    private val roleId: Long,
    private val model: HomeViewModel,
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        try {
            val result = ApiService.getFamilyGenerateStatus(roleId)
            if (result.status == 3) {
                model._aiFamilyGenerateFailed.value = true
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            logE("首页查询 AI 家人生成状态失败：${e.message}", "HomeViewModel")
        }
    }
}

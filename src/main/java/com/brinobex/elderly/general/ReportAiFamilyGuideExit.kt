/*
 * Reports that the AI family generation guide was exited for a role and, on success, clears the
 * stored generate-requested mark.
 */
package com.brinobex.elderly.general

import cn.velravel.common.kt.logE
import cn.velravel.common.kt.logI
import com.brinobex.elderly.general.api.ApiService
import com.brinobex.elderly.general.app.AiFamilyCreationStore
import java.util.concurrent.CancellationException

/**
 * 上报生成页面退出事件，成功后清理 pending 标记
 */
internal suspend fun reportAiFamilyGuideExit(roleId: Long) {
    try {
        ApiService.exitFamilyGuide(roleId)
        // 仅当标记属于本次角色时才清理
        val pendingRoleId = AiFamilyCreationStore.loadGenerateRequestedRoleId()
        // A mark for another role is left in place, and null means nothing is pending.
        if (pendingRoleId != null && pendingRoleId == roleId) {
            AiFamilyCreationStore.clearGenerateRequested()
        }
        logI("AI家人生成退出上报成功", "MainActivity")
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        // Failures are only logged, so the mark stays set when the report fails.
        logE("AI家人生成退出上报失败：${e.message}", "MainActivity")
    }
}

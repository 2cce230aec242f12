/*
 * Submits a join request for one team through ApiService and reports the outcome with a short
 * toast, using two Compose states the caller owns.
 */
package com.brinobex.elderly.general

import androidx.compose.runtime.MutableState
import com.blankj.utilcode.util.ToastUtils
import com.brinobex.elderly.general.api.ApiService
import com.brinobex.elderly.general.api.TeamJoinPreviewData
import java.util.concurrent.CancellationException

/**
 * 提交加入队伍请求，结束后复位加入中状态
 */
private suspend fun joinTeam(
    teamId: Int,
    teamJoinPreview: MutableState<TeamJoinPreviewData?>,
    isJoiningTeam: MutableState<Boolean>,
) {
    try {
        ApiService.submitTeamJoin(teamId)
        ToastUtils.showShort("加入队伍成功")
        // The preview is cleared only on success, so it stays visible after a failure.
        teamJoinPreview.value = null
    } catch (e: CancellationException) {
        // Cancellation is rethrown so it propagates instead of showing a failure toast.
        throw e
    } catch (e: Exception) {
        ToastUtils.showShort(
            e.message
                ?.takeIf { it.isNotBlank() }
                ?: "加入失败，请重试",
        )
    } finally {
        // Runs on success, failure and cancellation alike.
        isJoiningTeam.value = false
    }
}

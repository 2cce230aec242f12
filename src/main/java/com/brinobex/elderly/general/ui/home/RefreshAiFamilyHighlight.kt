/*
 * Reads the AI family highlight flag from the API and stores it in the home UI state;
 * familyHighlightJob is cleared on every exit, whether success, failure or cancellation.
 */
package com.brinobex.elderly.general.ui.home

import cn.velravel.common.kt.logE
import cn.velravel.common.kt.logI

import com.brinobex.elderly.general.api.ApiService
import com.brinobex.elderly.general.app.AppConfig

import java.util.concurrent.CancellationException

import kotlinx.coroutines.flow.update

/**
 * AI 家人入口高亮状态查询。
 * 仅当查询期间登录用户未变化时才更新界面状态。
 */
internal suspend fun refreshAiFamilyHighlight(userId: String, model: HomeViewModel) {
    try {
        val response = ApiService.getFamilyHighlight()
        if (AppConfig.userId == userId) {
            // Only 1 turns the highlight on; null or any other value turns it off.
            val shouldHighlight = response.highlight == 1
            logI("AI家人入口高亮状态：highlight=${response.highlight ?: 0}", "HomeViewModel")
            model._uiState.update { current -> current.copy(hasAiFamilyHighlight = shouldHighlight) }
        }
    } catch (e: CancellationException) {
        // Cancellation is rethrown so it is not logged as a failure.
        throw e
    } catch (e: Exception) {
        logE("AI家人入口高亮状态查询失败：${e.message}", "HomeViewModel")
    } finally {
        model.familyHighlightJob = null
    }
}

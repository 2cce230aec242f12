/*
 * Suspend block that first handles any push target already pending, then handles every later push
 * click through the collector until cancelled.
 */
package com.brinobex.elderly.general

import androidx.compose.runtime.MutableState
import androidx.navigation.NavHostController

import com.brinobex.elderly.general.push.PushClickBridge

import kotlinx.coroutines.CoroutineScope

// ========== 推送点击请求监听 Start ==========
internal class PushClickWatcher(
    private val navController: NavHostController,
    private val showAiFamilyGenerateFailed: MutableState<Boolean>
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Handles a target left pending before collection starts, so it does not wait for the next
        // click event.
        consumePendingPushTarget(
            navController = navController,
            onAiFamilyGenerateFailed = { showAiFamilyGenerateFailed.value = true }
        )
        // Suspends here, so anything after this call runs only once the flow completes or the
        // coroutine is cancelled.
        PushClickBridge.events.collect(
            PushClickCollector(navController, showAiFamilyGenerateFailed)
        )
    }
}
// ========== 推送点击请求监听 End ==========

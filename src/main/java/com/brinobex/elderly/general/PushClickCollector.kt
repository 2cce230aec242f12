/*
 * Flow collector that, on each push-click signal, takes the pending push target and navigates to
 * it. A failed AI family generation is shown by raising a shared Compose flag.
 */
package com.brinobex.elderly.general

import androidx.compose.runtime.MutableState
import androidx.navigation.NavHostController

import kotlinx.coroutines.flow.FlowCollector

// ========== 推送点击收集跳转目标 Start ==========
internal class PushClickCollector(
    private val navController: NavHostController,
    private val showAiFamilyGenerateFailed: MutableState<Boolean>
) : FlowCollector<Unit> {
    override suspend fun emit(value: Unit) {
        // The flag is only ever set to true here; clearing it is left to whoever observes it.
        consumePendingPushTarget(
            navController = navController,
            onAiFamilyGenerateFailed = { showAiFamilyGenerateFailed.value = true }
        )
    }
}
// ========== 推送点击收集跳转目标 End ==========

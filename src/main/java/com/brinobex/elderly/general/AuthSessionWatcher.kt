/*
 * Suspend block that feeds the shared auth-session event flow into a collector bound to this home
 * view model and nav controller.
 */
package com.brinobex.elderly.general

import androidx.navigation.NavHostController

import com.brinobex.elderly.general.api.AuthSessionManager
import com.brinobex.elderly.general.ui.home.HomeViewModel

import kotlinx.coroutines.CoroutineScope

// ========== 鉴权失效事件监听 Start ==========
internal class AuthSessionWatcher(
    private val homeViewModel: HomeViewModel,
    private val navController: NavHostController
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // collect suspends for as long as the flow runs, so invoke returns only when the flow
        // completes or the calling coroutine is cancelled.
        AuthSessionManager.events.collect(
            AuthSessionEventCollector(homeViewModel, navController)
        )
    }
}
// ========== 鉴权失效事件监听 End ==========

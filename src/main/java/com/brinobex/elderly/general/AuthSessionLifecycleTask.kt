/*
 * Lifecycle-bound task that runs the auth-session watcher only while the owner is resumed. It
 * suspends the caller until the owner is destroyed, so it belongs in a long-lived coroutine.
 */
package com.brinobex.elderly.general

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.repeatOnLifecycle
import androidx.navigation.NavHostController

import com.brinobex.elderly.general.ui.home.HomeViewModel

import kotlinx.coroutines.CoroutineScope

// 仅在 RESUMED 期间监听鉴权失效事件
internal class AuthSessionLifecycleTask(
    private val lifecycleOwner: LifecycleOwner,
    private val homeViewModel: HomeViewModel,
    private val navController: NavHostController
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // repeatOnLifecycle starts this block on each entry to RESUMED and cancels it when the
        // state drops below.
        lifecycleOwner.repeatOnLifecycle(Lifecycle.State.RESUMED) {
            // A new watcher on each resume starts a fresh collection.
            AuthSessionWatcher(
                homeViewModel = homeViewModel,
                navController = navController
            ).invoke(this)
        }
    }
}

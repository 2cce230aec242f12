/*
 * Lifecycle-bound task that runs the push-click watcher only while the owner is resumed. Both the
 * pending-target check and the click collection restart on every resume.
 */
package com.brinobex.elderly.general

import androidx.compose.runtime.MutableState
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.repeatOnLifecycle
import androidx.navigation.NavHostController

import kotlinx.coroutines.CoroutineScope

// 仅在 RESUMED 期间处理推送点击
internal class PushClickLifecycleTask(
    private val lifecycleOwner: LifecycleOwner,
    private val navController: NavHostController,
    private val showAiFamilyGenerateFailed: MutableState<Boolean>
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // On leaving RESUMED the block is cancelled, which stops collection; reaching RESUMED
        // again reruns it.
        lifecycleOwner.repeatOnLifecycle(Lifecycle.State.RESUMED) {
            // The block's own scope is passed in, so the watcher lives only as long as this
            // resumed period.
            PushClickWatcher(navController, showAiFamilyGenerateFailed).invoke(this)
        }
    }
}

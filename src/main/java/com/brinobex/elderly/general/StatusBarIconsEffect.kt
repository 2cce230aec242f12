/*
 * Suspend block that picks the status bar icon colour from the current route, applied through the
 * activity window's insets controller each time it runs.
 */
package com.brinobex.elderly.general

import androidx.core.view.WindowCompat

import kotlinx.coroutines.CoroutineScope

// ========== 状态栏图标随当前路由切换 Start ==========
internal class StatusBarIconsEffect(
    private val activity: MainActivity,
    private val currentRoute: String?
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val controller = WindowCompat.getInsetsController(activity.window, activity.window.decorView)
        // A true result turns on the light-status-bar appearance, which draws dark icons; false
        // draws light ones.
        controller.isAppearanceLightStatusBars = shouldUseDarkStatusBarIcons(currentRoute)
    }
}
// ========== 状态栏图标随当前路由切换 End ==========

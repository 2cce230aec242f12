/*
 * Removes a destination-change listener from the same controller it was registered on when the
 * owning Compose DisposableEffect is disposed.
 */
package com.brinobex.elderly.general

import androidx.compose.runtime.DisposableEffectResult
import androidx.navigation.NavController
import androidx.navigation.NavHostController

/**
 * 释放时移除导航目的地变化监听器。
 */
private class NavListenerDisposable(
    private val navController: NavHostController,
    private val listener: NavController.OnDestinationChangedListener,
) : DisposableEffectResult {
    override fun dispose() {
        navController.removeOnDestinationChangedListener(listener)
    }
}

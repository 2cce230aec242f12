/*
 * Removes a lifecycle observer from its owner's lifecycle when the Compose DisposableEffect
 * holding this result is disposed.
 */
package com.brinobex.elderly.general

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

/**
 * 释放时移除生命周期观察器。
 */
private class LifecycleObserverDisposable(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
) : DisposableEffectResult {
    override fun dispose() {
        lifecycleOwner.lifecycle.removeObserver(observer)
    }
}

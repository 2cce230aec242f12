/*
 * Serves as a DisposableEffect result. On dispose it detaches observer from owner's lifecycle, so
 * the observer receives no further lifecycle events after the effect leaves composition.
 */
package com.brinobex.elderly.general.ui.common

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

internal class LifecycleObserverDisposable(
    private val owner: LifecycleOwner,
    private val observer: LifecycleEventObserver
) : DisposableEffectResult {
    override fun dispose() {
        owner.lifecycle.removeObserver(observer)
    }
}

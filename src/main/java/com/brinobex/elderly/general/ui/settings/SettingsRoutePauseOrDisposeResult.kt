/*
 * Result that a LifecycleResumePauseEffect block returns, so Compose calls
 * runPauseOrOnDisposeEffect when the settings route pauses or leaves composition.
 */
package com.brinobex.elderly.general.ui.settings

import androidx.lifecycle.compose.LifecyclePauseOrDisposeEffectResult
import androidx.lifecycle.compose.LifecycleResumePauseEffectScope

/**
 * “设置”页暂停或销毁时执行的回调，目前不做任何清理。
 */
private class SettingsRoutePauseOrDisposeResult(
    private val scope: LifecycleResumePauseEffectScope
) : LifecyclePauseOrDisposeEffectResult {
    override fun runPauseOrOnDisposeEffect() {
    }
}

/*
 * Clears the resumed flag when the lifecycle pauses or the effect is disposed, so readers of that
 * state see false until it is set again.
 */
package com.brinobex.elderly.general.ui.home.component

import androidx.compose.runtime.MutableState
import androidx.lifecycle.compose.LifecyclePauseOrDisposeEffectResult
import androidx.lifecycle.compose.LifecycleResumePauseEffectScope

private class SceneOpeningPauseOrDisposeEffect(
    private val scope: LifecycleResumePauseEffectScope,
    private val resumedDelegate: MutableState<Boolean>
) : LifecyclePauseOrDisposeEffectResult {
    override fun runPauseOrOnDisposeEffect() {
        resumedDelegate.value = false
    }
}

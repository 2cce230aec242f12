/*
 * Supplies the pause-or-dispose step of a resume/pause lifecycle effect. When the lifecycle pauses
 * or the effect is disposed, it takes the effect scope as a LifecycleOwner.
 */
package com.brinobex.elderly.general.ui.toolbox

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.compose.LifecyclePauseOrDisposeEffectResult
import androidx.lifecycle.compose.LifecycleResumePauseEffectScope

private class OrdersPauseEffect(
    private val scope: LifecycleResumePauseEffectScope,
) : LifecyclePauseOrDisposeEffectResult {
    override fun runPauseOrOnDisposeEffect() {
        val lifecycleOwner = scope as LifecycleOwner
    }
}

/*
 * Pause-or-dispose result for a resume/pause lifecycle effect, created with its effect scope; its
 * pause step only casts that scope to LifecycleOwner.
 */
package com.brinobex.elderly.general.ui.toolbox

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.compose.LifecyclePauseOrDisposeEffectResult
import androidx.lifecycle.compose.LifecycleResumePauseEffectScope

internal class ToolboxRoutePauseOrDisposeResult(
    private val scope: LifecycleResumePauseEffectScope
) : LifecyclePauseOrDisposeEffectResult {
    override fun runPauseOrOnDisposeEffect() {
        val owner = scope as LifecycleOwner
    }
}

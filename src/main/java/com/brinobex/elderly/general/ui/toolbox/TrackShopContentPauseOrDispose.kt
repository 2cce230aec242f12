/*
 * Pause-or-dispose result for a resume/pause lifecycle effect: when the effect pauses or is
 * disposed, its callback casts the effect scope to a LifecycleOwner.
 */
package com.brinobex.elderly.general.ui.toolbox

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.compose.LifecyclePauseOrDisposeEffectResult
import androidx.lifecycle.compose.LifecycleResumePauseEffectScope

private class TrackShopContentPauseOrDispose(
    private val scope: LifecycleResumePauseEffectScope,
) : LifecyclePauseOrDisposeEffectResult {
    override fun runPauseOrOnDisposeEffect() {
        val owner = scope as LifecycleOwner
    }
}

/*
 * Pause-or-dispose result for a resume/pause lifecycle effect; on pause or disposal it only casts
 * its scope to LifecycleOwner.
 */
package com.brinobex.elderly.general.ui.messages

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.compose.LifecyclePauseOrDisposeEffectResult
import androidx.lifecycle.compose.LifecycleResumePauseEffectScope

class MessageListRouteLifecycleResult(private val scope: LifecycleResumePauseEffectScope) : LifecyclePauseOrDisposeEffectResult {
    override fun runPauseOrOnDisposeEffect() {
        (scope as LifecycleOwner)
    }
}

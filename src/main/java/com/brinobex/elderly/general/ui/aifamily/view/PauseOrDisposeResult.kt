/*
 * Result object for a resume/pause lifecycle effect; its pause-or-dispose action only casts the
 * effect scope to LifecycleOwner, throwing ClassCastException otherwise.
 */
package com.brinobex.elderly.general.ui.aifamily.view

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.compose.LifecyclePauseOrDisposeEffectResult
import androidx.lifecycle.compose.LifecycleResumePauseEffectScope

class PauseOrDisposeResult(
    private val scope: LifecycleResumePauseEffectScope,
) : LifecyclePauseOrDisposeEffectResult {
    override fun runPauseOrOnDisposeEffect() {
        val value = scope as LifecycleOwner
    }
}

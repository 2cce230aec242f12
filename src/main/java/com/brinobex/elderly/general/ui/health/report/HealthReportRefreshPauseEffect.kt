/*
 * Serves as the pause-or-dispose result that a resume-pause lifecycle effect must return, so the
 * effect's resume work needs no cleanup.
 */
package com.brinobex.elderly.general.ui.health.report

import androidx.lifecycle.compose.LifecyclePauseOrDisposeEffectResult
import androidx.lifecycle.compose.LifecycleResumePauseEffectScope

class HealthReportRefreshPauseEffect(
    private val scope: LifecycleResumePauseEffectScope
) : LifecyclePauseOrDisposeEffectResult {
    // Nothing to undo when the screen pauses or leaves composition.
    override fun runPauseOrOnDisposeEffect() = Unit
}

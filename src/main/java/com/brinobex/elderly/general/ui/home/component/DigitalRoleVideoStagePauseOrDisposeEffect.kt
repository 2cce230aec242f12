/*
 * Ends dwell tracking when the lifecycle pauses or the effect is disposed.
 */
package com.brinobex.elderly.general.ui.home.component

import androidx.lifecycle.compose.LifecyclePauseOrDisposeEffectResult
import androidx.lifecycle.compose.LifecycleResumePauseEffectScope
import com.brinobex.elderly.general.app.HomeRoleDwell
import kotlinx.coroutines.Job

internal class DigitalRoleVideoStagePauseOrDisposeEffect(
    private val scope: LifecycleResumePauseEffectScope,
    private val checkpointJob: Job,
    private val dwell: HomeRoleDwell
) : LifecyclePauseOrDisposeEffectResult {
    override fun runPauseOrOnDisposeEffect() {
        // Cancelling first stops the periodic checkpoint loop before finish is called.
        checkpointJob.cancel()
        dwell.finish()
    }
}

/*
 * Acts as the pause-or-dispose half of a resume/pause lifecycle effect, telling the view model
 * that reminders are no longer visible.
 */
package com.brinobex.elderly.general.ui.home

import androidx.lifecycle.compose.LifecyclePauseOrDisposeEffectResult
import androidx.lifecycle.compose.LifecycleResumePauseEffectScope

internal class ReminderVisibilityEffect(
    private val scope: LifecycleResumePauseEffectScope,
    private val homeViewModel: HomeViewModel
) : LifecyclePauseOrDisposeEffectResult {
    override fun runPauseOrOnDisposeEffect() {
        homeViewModel.onReminderVisibilityChanged(false)
    }
}

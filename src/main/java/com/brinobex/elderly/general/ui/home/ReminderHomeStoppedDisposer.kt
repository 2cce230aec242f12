/*
 * When its disposable effect is disposed, tells the view model that the reminder home has stopped.
 */
package com.brinobex.elderly.general.ui.home

import androidx.compose.runtime.DisposableEffectResult

internal class ReminderHomeStoppedDisposer(
    private val homeViewModel: HomeViewModel
) : DisposableEffectResult {
    override fun dispose() {
        homeViewModel.onReminderHomeStopped()
    }
}

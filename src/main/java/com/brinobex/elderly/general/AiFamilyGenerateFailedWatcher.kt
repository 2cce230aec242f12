/*
 * Suspend block that collects the home view model's AI family failure flow. Each true value raises
 * the shared dialog flag and is consumed in the view model.
 */
package com.brinobex.elderly.general

import androidx.compose.runtime.MutableState

import com.brinobex.elderly.general.ui.home.HomeViewModel

import kotlinx.coroutines.CoroutineScope

internal class AiFamilyGenerateFailedWatcher(
    private val homeViewModel: HomeViewModel,
    private val showAiFamilyGenerateFailed: MutableState<Boolean>
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        homeViewModel.aiFamilyGenerateFailed.collect(
            AiFamilyGenerateFailedCollector(homeViewModel, showAiFamilyGenerateFailed)
        )
    }
}

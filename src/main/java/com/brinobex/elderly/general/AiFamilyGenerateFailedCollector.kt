/*
 * Flow collector that turns a true failure value from the view model into a shown dialog flag,
 * then tells the view model the failure is consumed.
 */
package com.brinobex.elderly.general

import androidx.compose.runtime.MutableState

import com.brinobex.elderly.general.ui.home.HomeViewModel

import kotlinx.coroutines.flow.FlowCollector

// ========== AI 亲友生成失败收集器 Start ==========
internal class AiFamilyGenerateFailedCollector(
    private val homeViewModel: HomeViewModel,
    private val showAiFamilyGenerateFailed: MutableState<Boolean>
) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        // False values are ignored, so they never clear the flag.
        if (value) {
            showAiFamilyGenerateFailed.value = true
            // Runs only after the flag is set, so the dialog flag is always raised before the view
            // model clears the failure.
            homeViewModel.consumeAiFamilyGenerateFailed()
        }
    }
}
// ========== AI 亲友生成失败收集器 End ==========

/*
 * Turns each true emission of a Boolean flow into one onLoadMore call, gated by the canLoadMore of
 * the state captured at construction.
 */
package com.brinobex.elderly.general.ui.health.report

import kotlinx.coroutines.flow.FlowCollector

internal class HealthReportLoadMoreCollector(
    private val state: HealthReportAnalysisState,
    private val onLoadMore: () -> Unit
) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        if (value && state.canLoadMore) {
            onLoadMore()
        }
    }
}

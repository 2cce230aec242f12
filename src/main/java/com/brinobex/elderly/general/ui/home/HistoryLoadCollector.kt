/*
 * Triggers loading of older history when a collected boolean signal turns true.
 */
package com.brinobex.elderly.general.ui.home

import kotlinx.coroutines.flow.FlowCollector

private class HistoryLoadCollector(
    private val hasMoreHistory: Boolean,
    private val isHistoryLoading: Boolean,
    private val onLoadMoreHistory: () -> Unit
) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        // Both flags are fixed when the collector is built, so one instance always acts on the
        // values it was given.
        if (value && hasMoreHistory && !isHistoryLoading) {
            onLoadMoreHistory()
        }
    }
}

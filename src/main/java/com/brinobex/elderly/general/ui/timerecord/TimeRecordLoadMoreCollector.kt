/*
 * Collects a Boolean flow and calls onLoadMore for each true; false values do nothing.
 */
package com.brinobex.elderly.general.ui.timerecord

import kotlinx.coroutines.flow.FlowCollector

private class TimeRecordLoadMoreCollector(
    private val onLoadMore: () -> Unit,
) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        if (value) onLoadMore()
    }
}

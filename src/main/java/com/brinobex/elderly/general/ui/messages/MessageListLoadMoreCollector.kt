/*
 * Collects a Boolean flow and calls onLoadMore for each true value while the captured state allows
 * loading more.
 */
package com.brinobex.elderly.general.ui.messages

import kotlinx.coroutines.flow.FlowCollector

class MessageListLoadMoreCollector(
    val state: MessageListUiState,
    val onLoadMore: () -> Unit,
) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        if (value && state.canLoadMore) {
            onLoadMore()
        }
    }
}

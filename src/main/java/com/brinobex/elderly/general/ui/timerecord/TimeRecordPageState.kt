/*
 * Immutable snapshot of the memory list page: loaded items, initial and paging load flags, and an
 * optional message.
 */
package com.brinobex.elderly.general.ui.timerecord

import com.brinobex.elderly.general.api.ElderV6MemoryItem

data class TimeRecordPageState(
    val memories: List<ElderV6MemoryItem> = emptyList(),
    val isLoading: Boolean = false,
    val hasMore: Boolean = false,
    val isLoadingMore: Boolean = false,
    val message: String? = null,
)

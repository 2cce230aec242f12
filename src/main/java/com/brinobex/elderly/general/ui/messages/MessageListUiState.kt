/*
 * Immutable message list state that by default shows the unread filter with no messages and an
 * Empty status.
 */
package com.brinobex.elderly.general.ui.messages

/**
 * currentPage and lastPage both default to 1, so a default state holds exactly one page.
 */
data class MessageListUiState(
    val selectedFilter: MessageListFilter = MessageListFilter.Unread,
    val filters: List<MessageListFilter> = listOf(
        MessageListFilter.Unread,
        MessageListFilter.All,
    ),
    val visibleMessages: List<MessageListItem> = emptyList(),
    val unreadCount: Int = 0,
    val status: MessageListStatus = MessageListStatus.Empty,
    val currentPage: Int = 1,
    val lastPage: Int = 1,
    val isRefreshing: Boolean = false,
    val isLoadingMore: Boolean = false,
    val message: String? = null,
)

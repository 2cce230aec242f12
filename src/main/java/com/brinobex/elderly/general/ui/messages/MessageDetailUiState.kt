/*
 * Immutable snapshot of the detail screen: Loading with no item until a load replaces it.
 */
package com.brinobex.elderly.general.ui.messages

data class MessageDetailUiState(
    val status: MessageDetailStatus = MessageDetailStatus.Loading,
    val item: MessageListItem? = null,
)

/*
 * Item callback for a lazy message list: it takes the item at the index, derives its play-action
 * state from the shared playback fields, and draws a card wired to the click handlers.
 */
package com.brinobex.elderly.general.ui.messages

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * 渲染消息列表中的单条消息项。
 */
class MessageListItemContent(
    val items: List<MessageListItem>,
    val playingItemId: String?,
    val isSpeaking: Boolean,
    val isPaused: Boolean,
    val onMessageClick: (MessageListItem) -> Unit,
    val onPlayClick: (MessageListItem) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must be within items, or this lookup throws.
        val item = items[index]
        val actionState = resolveMessageActionState(
            itemId = item.id,
            playingItemId = playingItemId,
            isSpeaking = isSpeaking,
            isPaused = isPaused,
        )
        // The card fills the row width but is capped at 420dp, so on wide screens it stays narrow.
        MessageCard(
            item = item,
            actionState = actionState,
            onClick = { onMessageClick(item) },
            onPlayClick = { onPlayClick(item) },
            modifier = Modifier.widthIn(max = 420.dp).fillMaxWidth()
        )
    }
}

/*
 * Renders one row of a lazy conversation list as a message bubble, picking the message by index
 * from a shared item list. Page-level flags, meaning history visibility, the playing message id
 * and its playback state, are narrowed per message before reaching the bubble. The click callback
 * is forwarded unchanged, and each bubble fills the width with fixed padding.
 */
package com.brinobex.elderly.general.ui.home

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.unit.dp
import com.brinobex.elderly.multimodal.ConversationMessage
import com.brinobex.elderly.multimodal.ConversationRole
import com.brinobex.elderly.multimodal.VoicePlaybackState

internal class ConversationItemContent(
    private val items: List<Any?>,
    private val isHistoryVisible: Boolean,
    private val playbackMessageId: String?,
    private val playbackState: VoicePlaybackState,
    private val onMessageClick: (ConversationMessage, Rect?) -> Unit
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // Every item must be a ConversationMessage; any other element fails this cast with a
        // ClassCastException.
        val message = items[index] as ConversationMessage
        // History visibility is forwarded only for user-role messages, so bubbles for other roles
        // always get false.
        ConversationMessageBubble(
            message = message,
            isHistoryVisible = isHistoryVisible && message.role == ConversationRole.USER,
            // Only the message currently being played shows the live playback state
            playbackState = playbackState.takeIf { message.id == playbackMessageId }
                ?: VoicePlaybackState.IDLE,
            onMessageClick = onMessageClick,
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 4.dp)
        )
    }
}

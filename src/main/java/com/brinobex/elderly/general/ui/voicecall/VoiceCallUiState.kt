/*
 * Immutable snapshot of call state for the UI, whose defaults mean disconnected, idle playback, no
 * messages, an empty dialog id and no error.
 */
package com.brinobex.elderly.general.ui.voicecall

import com.brinobex.elderly.multimodal.ConversationMessage
import com.brinobex.elderly.multimodal.MultimodalConnectionState
import com.brinobex.elderly.multimodal.VoicePlaybackState

data class VoiceCallUiState(
    val connectionState: MultimodalConnectionState = MultimodalConnectionState.DISCONNECTED,
    val playbackState: VoicePlaybackState = VoicePlaybackState.IDLE,
    val messages: List<ConversationMessage> = emptyList(),
    val dialogId: String = "",
    val errorMessage: String? = null,
)

/*
 * Session callbacks for state, playback, messages, dialog id, tool calls and errors; every method
 * defaults to a no-op, so implementers override only what they use.
 */
package com.brinobex.elderly.multimodal

interface MultimodalSessionListener {
    fun onStateChanged(state: MultimodalConnectionState) {}

    fun onPlaybackStateChanged(state: VoicePlaybackState) {}

    fun onMessagesChanged(messages: List<ConversationMessage>) {}

    fun onMessagesRemoved(messageIds: Set<String>) {}

    fun onDialogIdChanged(dialogId: String) {}

    fun onToolCalls(toolCalls: List<BailianToolCall>) {}

    fun onError(message: String) {}
}

/*
 * Gathers everything the home screen shows into one immutable value: connection and avatar, live
 * and paged history messages, talk and playback status, role and scene choice, video loading and
 * badge flags.
 */
package com.brinobex.elderly.general.ui.home

import com.brinobex.elderly.general.api.DigitalRoleItem
import com.brinobex.elderly.multimodal.ConversationMessage
import com.brinobex.elderly.multimodal.MultimodalConnectionState
import com.brinobex.elderly.multimodal.VoicePlaybackState

/**
 * Every field has a default, so HomeUiState() is the starting state: disconnected, no messages,
 * nothing playing, role index 0, no video progress. As a data class it changes through copy(), and
 * equality compares every field.
 */
data class HomeUiState(
    val connectionState: MultimodalConnectionState = MultimodalConnectionState.DISCONNECTED,
    val avatarId: Int? = null,
    val messages: List<ConversationMessage> = emptyList(),
    val historyMessages: List<ConversationMessage> = emptyList(),
    val isHistoryLoading: Boolean = false,
    val hasMoreHistory: Boolean = false,
    val transientWelcomeMessage: ConversationMessage? = null,
    val isPressingToTalk: Boolean = false,
    val isAwaitingModelResponse: Boolean = false,
    val modelResponseVersion: Long = 0L,
    val playbackMessageId: String? = null,
    val playbackState: VoicePlaybackState = VoicePlaybackState.IDLE,
    val isVoiceAudioPlaying: Boolean = false,
    val isSceneOpeningPlaying: Boolean = false,
    val digitalRoles: List<DigitalRoleItem> = emptyList(),
    val selectedRoleIndex: Int = 0,
    val sceneIndexes: Map<Int, Int> = emptyMap(),
    val videoLoadingProgress: Float? = null,
    val hasMemoriesUpdate: Boolean = false,
    val hasAiFamilyHighlight: Boolean = false,
    val showHomeGuide: Boolean = false,
    val currentAssistantMessage: ConversationMessage? = null,
    val isSpeaking: Boolean = false,
    // chat
    val readDoneEvent: Boolean = false,
    val traceId: String? = null,
    val awaitingUserReply: Boolean = false,
    val pendingAssistantId: String? = null,
)

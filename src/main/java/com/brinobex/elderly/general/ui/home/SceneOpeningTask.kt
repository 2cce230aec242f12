/*
 * Plays a digital role's opening line once that role can speak it. It first waits until the role
 * is selected, no reminder is shown and TTS is idle, or until the role is no longer selected. It
 * then resolves the speech, posts it as an assistant message and speaks it through TTSManager. The
 * caller reads two Ref out-parameters afterwards: openingSpeech holds the resolved speech and
 * openingPlaybackFinished marks playback that ran to its end. Cleanup runs in finally only while
 * sceneOpeningJob is still this coroutine's job, so an older job never resets state for a newer
 * one.
 */
package com.brinobex.elderly.general.ui.home

import android.app.Application
import com.brinobex.elderly.general.R
import com.brinobex.elderly.general.api.DigitalRoleItem
import com.brinobex.elderly.general.voice.AvatarVoiceResolver
import com.brinobex.elderly.general.voice.TTSManager
import com.brinobex.elderly.multimodal.ConversationMessage
import com.brinobex.elderly.multimodal.ConversationRole
import java.util.UUID
import kotlin.coroutines.coroutineContext
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.job

internal suspend fun HomeViewModel.sceneOpeningTask(
    role: DigitalRoleItem,
    text: String,
    openingSpeech: Ref.ObjectRef<HomeViewModel.EntrySpeech?>,
    openingKey: SceneOpeningKey,
    openingPlaybackFinished: Ref.BooleanRef,
) {
    // Declared outside try so finally knows whether TTS must be stopped.
    var ttsStarted = false
    try {
        // Wait until the opening may be played for this role.
        combine(
            uiState,
            reminderVisible,
            TTSManager.speakingState,
        ) { state, visible, speaking ->
            state.digitalRoles.getOrNull(state.selectedRoleIndex)?.id != role.id || (!visible && !speaking)
        }
            .first { it }
        // The wait above also ends when the role is deselected, so speech is still resolved and
        // stored in openingSpeech before the role check below exits.
        val speech = resolveEntrySpeech(role, text)
        openingSpeech.element = speech
        if (_uiState.value.digitalRoles.getOrNull(_uiState.value.selectedRoleIndex)?.id != role.id) {
            return
        }
        val assistantText = speech.text
        val isHistory = speech.fromHistory
        // History replays drop any earlier replay messages so only one is kept. Other openings are
        // played only when sceneOpeningPlaybackGate.consume accepts openingKey.
        if (isHistory) {
            allMessages.keys.removeAll { it.startsWith("history-replay-") }
        } else if (!sceneOpeningPlaybackGate.consume(openingKey)) {
            return
        }
        val openingMessage = ConversationMessage(
            id = if (speech.fromHistory) "history-replay-${UUID.randomUUID()}" else "scene-opening-${UUID.randomUUID()}",
            role = ConversationRole.ASSISTANT,
            text = assistantText,
            isFinal = true,
        )
        if (assistantText.isNotBlank()) {
            allMessages[openingMessage.id] = openingMessage
        }
        // Blank text is kept out of messages and is set as currentAssistantMessage. Non-blank text
        // clears currentAssistantMessage to null.
        _uiState.update {
            it.copy(
                messages = allMessages.values.toList(),
                currentAssistantMessage = openingMessage.takeIf { assistantText.isBlank() },
            )
        }
        if (assistantText.isBlank()) return
        _uiState.update {
            it.copy(
                playbackMessageId = openingMessage.id,
                isSceneOpeningPlaying = true,
            )
        }
        // If init fails and returns, finally still clears isSceneOpeningPlaying.
        val ttsReady = TTSManager.init(
            context = getApplication<Application>(),
            voiceType = role.voiceType,
            voicePlatform = role.voice?.platform,
        )
        if (!ttsReady) return
        val speakingText = assistantText
        ttsStarted = TTSManager.speak(
            text = speakingText,
            voiceName = AvatarVoiceResolver.voiceNameForDigitalRole(role),
            interruptIfSpeaking = false,
            voiceType = role.voiceType,
            voicePlatform = role.voice?.platform,
            sourceResId = if (speech.fromHistory) {
                R.string.tts_source_history_replay
            } else {
                R.string.tts_source_scene_opening
            },
        )
        if (ttsStarted) {
            // Suspends until speakingState turns false, then waits one more second before marking
            // the opening as finished.
            TTSManager.speakingState.first { !it }
            // Its speech is over: what speaks from now on is another's, which finally leaves alone.
            ttsStarted = false
            delay(1_000L)
            openingPlaybackFinished.element = true
        }
    } finally {
        // Only reset state while this job is still the active scene opening.
        if (sceneOpeningJob === coroutineContext.job) {
            sceneOpeningJob = null
            if (ttsStarted) {
                // Only speech this task started is stopped, so an opening that never spoke leaves
                // other TTS playback alone.
                TTSManager.stop()
            }
            _uiState.update {
                it.copy(
                    isSceneOpeningPlaying = false,
                )
            }
        }
    }
}

/*
 * Maps the speaking flag to a playback state and writes that state into the home view model's UI
 * state.
 */
package com.brinobex.elderly.general.ui.home

import com.brinobex.elderly.general.voice.TTSManager
import com.brinobex.elderly.multimodal.VoicePlaybackState

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

internal class PlaybackStateCollector(
    private val model: HomeViewModel,
) : FlowCollector<Boolean> {
    override suspend fun emit(active: Boolean) {
        // PAUSED needs both the active flag and the current paused value.
        val state = when {
            !active -> VoicePlaybackState.IDLE
            TTSManager.pausedState.value -> VoicePlaybackState.PAUSED
            else -> VoicePlaybackState.PLAYING
        }
        model._uiState.update { ui ->
            val modelChanged = state != ui.playbackState
            ui.copy(
                playbackState = state,
                modelResponseVersion = ui.modelResponseVersion + if (modelChanged) 1 else 0,
            )
        }
    }
}

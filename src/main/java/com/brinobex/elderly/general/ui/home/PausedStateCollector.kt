/*
 * Mirrors the text-to-speech paused flag into the UI playback state, but only while speech is in
 * progress.
 */
package com.brinobex.elderly.general.ui.home

import com.brinobex.elderly.general.voice.TTSManager
import com.brinobex.elderly.multimodal.VoicePlaybackState

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

internal class PausedStateCollector(
    private val model: HomeViewModel,
) : FlowCollector<Boolean> {
    override suspend fun emit(paused: Boolean) {
        // Skipping while not speaking stops a pause toggle from turning IDLE into PAUSED or
        // PLAYING.
        if (!TTSManager.speakingState.value) return
        model._uiState.update { ui ->
            ui.copy(
                playbackState = if (paused) {
                    VoicePlaybackState.PAUSED
                } else {
                    VoicePlaybackState.PLAYING
                },
            )
        }
    }
}

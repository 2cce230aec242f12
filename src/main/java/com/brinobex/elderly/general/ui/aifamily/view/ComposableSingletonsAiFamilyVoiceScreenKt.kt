/*
 * Supplies one fixed composable lambda that draws AiFamilyVoiceScreen with no recording, no
 * playback and every callback a no-op.
 */
package com.brinobex.elderly.general.ui.aifamily.view

import androidx.compose.runtime.Composable

object ComposableSingletonsAiFamilyVoiceScreenKt {
    internal val idleVoiceScreenPreview: @Composable () -> Unit =
        @Composable {
            // All four flags are false: nothing is being recorded, no recording exists,
            // showVoicePlayButton is off and nothing is playing.
            AiFamilyVoiceScreen(
                isRecording = false,
                hasRecording = false,
                showVoicePlayButton = false,
                isVoicePlaying = false,
                onStartRecording = { /* no-op */ },
                onStopRecording = { /* no-op */ },
                onOpenGestureGuide = { /* no-op */ },
                onSkip = { /* no-op */ },
                onPlayVoice = { /* no-op */ },
                onNext = { /* no-op */ },
            )
        }
}

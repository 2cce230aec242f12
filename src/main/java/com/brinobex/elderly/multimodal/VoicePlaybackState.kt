/*
 * No playback, active playback, or playback held while paused.
 */
package com.brinobex.elderly.multimodal

enum class VoicePlaybackState {
    IDLE,
    PLAYING,
    PAUSED,
}

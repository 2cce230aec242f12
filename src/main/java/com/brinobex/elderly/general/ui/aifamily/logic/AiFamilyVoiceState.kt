/*
 * Immutable voice-screen state; defaults mean nothing loaded and nothing queued.
 */
package com.brinobex.elderly.general.ui.aifamily.logic

data class AiFamilyVoiceState(
    val videoUrl: String? = null,
    val transcript: String? = null,
    val voiceUrl: String? = null,
    val message: String? = null,
    val generateQueued: Boolean = false,
)

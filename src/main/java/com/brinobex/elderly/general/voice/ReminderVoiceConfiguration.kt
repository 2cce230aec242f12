/*
 * Pairs a voice name with its TtsConfiguration as one value.
 */
package com.brinobex.elderly.general.voice

internal data class ReminderVoiceConfiguration(
    val voice: String,
    val configuration: TtsConfiguration,
)

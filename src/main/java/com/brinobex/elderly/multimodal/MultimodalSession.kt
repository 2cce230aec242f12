/*
 * Contract for a voice dialog session: attach a listener, connect, then drive push-to-talk
 * capture, speech synthesis and playback; Boolean results report whether each request was
 * accepted.
 */
package com.brinobex.elderly.multimodal

interface MultimodalSession {
    val state: MultimodalConnectionState

    val playbackState: VoicePlaybackState
    val interactionMode: MultimodalInteractionMode

    fun setListener(listener: MultimodalSessionListener?)

    fun connect()

    fun startPushToTalk(): Boolean

    fun stopPushToTalk(): Boolean

    fun cancelPushToTalk(): Boolean

    fun synthesizeSpeech(text: String): Boolean

    fun stopSpeechPlayback(): Boolean

    fun pauseSpeechPlayback(): Boolean

    fun resumeSpeechPlayback(): Boolean

    fun close()
}

/*
 * Text is added step by step after start and closed with finishText; the listener reports when
 * playback starts, each PCM chunk played and completion.
 */
package com.brinobex.elderly.multimodal

interface MultimodalTtsPlayer {
    val sampleRate: Int

    fun start(listener: Listener): Boolean

    fun appendText(text: String)

    fun finishText()

    fun pause(): Boolean

    fun resume(): Boolean

    fun stop()

    fun release()

    interface Listener {
        fun onPlaybackStarted()
        fun onPcmPlayed(data: ByteArray)
        fun onPlaybackCompleted()
    }
}

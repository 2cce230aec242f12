/*
 * Adapts TTSManager streaming to the MultimodalTtsPlayer interface for one fixed voice. start
 * opens a stream, then appendText and finishText feed text and end it. A generation counter is
 * bumped on every start and stop, and callbacks reach the listener only while their run is
 * current.
 */
package com.brinobex.elderly.general.voice

import com.brinobex.elderly.general.R
import com.brinobex.elderly.multimodal.MultimodalTtsPlayer

/**
 * 多模态 TTS 播放器，通过 TTSManager 流式合成并播放。
 */
class ConfiguredMultimodalTtsPlayer(
    private val voiceName: String,
    private val voiceType: Int? = null
) : MultimodalTtsPlayer {
    private var active = false
    private var generation = 0L

    override val sampleRate: Int = 16000

    override fun start(listener: MultimodalTtsPlayer.Listener): Boolean {
        stop()
        // Each start claims a new generation. For example, after generation 3 this run owns 4, and
        // a later stop moves it to 5, which silences this run's callbacks.
        val owner = generation + 1
        generation = owner
        active = TTSManager.startStream(
            voiceName = voiceName,
            playbackObserver = object : TTSManager.StreamPlaybackObserver {
                override fun onPlaybackStarted() {
                    if (active && owner == generation) listener.onPlaybackStarted()
                }

                override fun onPcmWritten(data: ByteArray) {
                    if (active && owner == generation) listener.onPcmPlayed(data)
                }
            },
            voiceType = voiceType,
            sourceResId = R.string.tts_source_multimodal,
            onComplete = {
                if (active && owner == generation) {
                    // active is cleared before notifying, so a stop() from the listener returns
                    // early without calling TTSManager.stop().
                    active = false
                    listener.onPlaybackCompleted()
                }
            }
        )
        return active
    }

    override fun appendText(text: String) {
        if (active) TTSManager.feedStreamChunk(text)
    }

    override fun finishText() {
        if (active) TTSManager.endStream()
    }

    override fun pause(): Boolean = active && TTSManager.pausePlayback()

    override fun resume(): Boolean = active && TTSManager.resumePlayback()

    override fun stop() {
        if (!active) return
        active = false
        generation++
        TTSManager.stop()
    }

    override fun release() {
        stop()
    }
}

/*
 * Defines what every speech backend provides: one-shot speaking; a streaming session driven by
 * startStream, feedStreamChunk and endStream in that order; pause and resume; and observable
 * speaking, audio and pause states.
 */
package com.brinobex.elderly.general.voice

import android.content.Context
import kotlinx.coroutines.flow.StateFlow

interface TtsEngine {
    val speakingState: StateFlow<Boolean>
    val audioPlayingState: StateFlow<Boolean>
    val pausedState: StateFlow<Boolean>
    var stateListener: (() -> Unit)?

    fun init(context: Context): Boolean
    fun speak(
        text: String,
        voiceName: String,
        interruptIfSpeaking: Boolean,
        onComplete: (() -> Unit)?,
    ): Boolean

    fun isStreamMode(): Boolean

    /** 开启流式朗读会话，返回是否成功。 */
    fun startStream(
        voiceName: String,
        playbackObserver: TTSManager.StreamPlaybackObserver?,
        onComplete: (() -> Unit)?,
    ): Boolean

    /** 送入一段流式文本。 */
    fun feedStreamChunk(chunk: String)

    /** 结束流式输入。 */
    fun endStream()

    fun stop()
    /** 暂停朗读，返回是否成功。 */
    fun pausePlayback(): Boolean
    /** 继续朗读，返回是否成功。 */
    fun resumePlayback(): Boolean
    fun cancel()
}

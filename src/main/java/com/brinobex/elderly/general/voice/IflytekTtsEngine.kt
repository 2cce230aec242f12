/*
 * Speaks text through a cloud speech synthesizer and plays the 16 kHz mono 16-bit PCM it returns
 * through one reused AudioTrack. It handles either a single utterance via speak or a stream of
 * sentences cut from incoming text. Synthesis results become AudioChunk values tagged with a
 * session number and go into a shared flow, which one collector on a dedicated audio thread writes
 * into the track. Every new utterance, sentence or stop increments sessionId, so older callbacks
 * and chunks are dropped. Completion is estimated from the playback head once synthesis ends, and
 * init must succeed before other calls do anything.
 */
package com.brinobex.elderly.general.voice

import android.content.Context
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioTrack

import cn.velravel.common.kt.logD
import cn.velravel.common.kt.logE
import cn.velravel.common.kt.logI

import com.blankj.utilcode.util.NetworkUtils
import com.blankj.utilcode.util.ToastUtils
import com.iflytek.sparkchain.core.tts.OnlineTTS
import com.iflytek.sparkchain.core.tts.PersonateTTS
import com.iflytek.sparkchain.core.tts.TTS
import com.iflytek.sparkchain.core.tts.TTSCallbacks

import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean

import kotlin.collections.ArrayDeque

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.buffer
import kotlinx.coroutines.flow.first

/**
 * State lives in these fields and is shared by the public calls, the audio-thread collector and
 * the synthesizer callbacks.
 */
object IflytekTtsEngine : TtsEngine {
    /**
     * Invoked by every state setter, so it fires on each speaking, paused or audio-playing change.
     */
    override var stateListener: (() -> Unit)? = null
    private const val TAG = "讯飞语音合成"

    // 三种语音角色
    const val VOICE_MALE = "x6_lingfeiyi_pro"
    const val VOICE_FEMALE = "x6_lingxiaoyue_pro"
    const val VOICE_CHILD = "x6_lingfeiyi_pro"

    /**
     * Shared by the synthesizer config, the track and the timing math: one second of audio is 16
     * 000 frames, or 32 000 bytes.
     */
    private const val SAMPLE_RATE = 16_000
    private const val BYTES_PER_FRAME = 2
    /**
     * Result status that marks the last piece of a synthesis run.
     */
    private const val END_STATUS = 2
    /**
     * Pause on the main thread between one stream sentence finishing and the next starting.
     */
    private const val STREAM_NEXT_DELAY_MS = 80L

    /**
     * Completion timers and user callbacks run here.
     */
    private val mainScope = CoroutineScope(Dispatchers.Main.immediate + Job())
    /**
     * A single daemon thread serializes all track writes, so chunks play in emission order.
     */
    private val audioDispatcher = Executors.newSingleThreadExecutor { r ->
        Thread(r, "TTS-Audio").apply { isDaemon = true; priority = Thread.MAX_PRIORITY }
    }.asCoroutineDispatcher()
    private val audioScope = CoroutineScope(audioDispatcher + Job())

    private val speaking = AtomicBoolean(false)
    private val paused = AtomicBoolean(false)
    private val _speakingState = MutableStateFlow(false)
    override val speakingState: StateFlow<Boolean> = _speakingState.asStateFlow()

    private val _audioPlayingState = MutableStateFlow(false)
    override val audioPlayingState: StateFlow<Boolean> = _audioPlayingState.asStateFlow()

    private val _pausedState = MutableStateFlow(false)
    override val pausedState: StateFlow<Boolean> = _pausedState.asStateFlow()

    /**
     * emit suspends the producer once the extra buffer of 200 chunks is full.
     */
    private val audioChunks = MutableSharedFlow<AudioChunk>(extraBufferCapacity = 200)
    private var initialized = false
    private var tts: TTS? = null
    private var ttsVoice = ""
    /**
     * Cleared after the first failure to build the persona synthesizer, after which only the
     * online one is created.
     */
    private var personateSupported = true
    private var onComplete: (() -> Unit)? = null
    private var audioTrack: AudioTrack? = null
    /**
     * Guards audioTrack and every call on it, so a release cannot race a write, pause or head
     * query.
     */
    private val trackLock = Any()
    private var synthesisEnded = false
    /**
     * Bytes written to the track since the last resetPlayback, compared with played frames to
     * estimate what is left to hear.
     */
    private var writtenBytes = 0L
    /**
     * The track is kept across sessions and its head keeps counting, so this baseline is
     * subtracted from it.
     */
    private var sessionStartFrames = 0L
    private var sessionId = 0L
    private var completionJob: Job? = null
    private var streamMode = false
    private var streamEnded = false
    /**
     * True when no sentence is being synthesized or played, so the next queued one may start.
     */
    private var streamIdle = false
    private var streamVoice = VOICE_FEMALE
    private val sentenceQueue = ArrayDeque<String>()
    private val streamBuffer = StringBuilder()
    private var streamComplete: (() -> Unit)? = null
    private var streamPlaybackObserver: TTSManager.StreamPlaybackObserver? = null
    /**
     * Together with streamPlaybackFailed, decides whether the stream reports Completed or Failed.
     */
    private var streamPlaybackStarted = false
    private var streamPlaybackFailed = false

    /**
     * A second call returns true at once. If the manager init fails, initialized stays false, so a
     * later call can retry; the collector is started exactly once.
     */
    override fun init(context: Context): Boolean = synchronized(this) {
        if (initialized) return@synchronized true
        if (!SparkChainASRManager.init(context.applicationContext)) return false
        initialized = true
        audioScope.launch {
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_AUDIO)
            // playChunk suspends while paused or writing, so buffer(200) lets chunks queue up
            // behind it.
            audioChunks.buffer(200).collect { playChunk(it) }
        }
        logI("语音合成管理器初始化成功", TAG)
        true
    }

    override fun speak(
        text: String,
        voiceName: String,
        interruptIfSpeaking: Boolean,
        onComplete: (() -> Unit)?
    ): Boolean {
        // Blank text or an uninitialized engine is rejected without calling onComplete; being
        // offline also rejects, but onComplete still runs synchronously.
        if (!initialized || text.isBlank()) return false
        if (!NetworkUtils.isConnected()) {
            onComplete?.invoke()
            return false
        }
        // While speaking, the call either refuses or stops the current work; stopInternal also
        // ends any stream and reports Interrupted to its observer.
        if (speaking.get()) {
            if (!interruptIfSpeaking) return false
            stopInternal()
        }
        // Cleared so playChunk does not report this utterance to an earlier stream observer.
        streamPlaybackObserver = null
        streamPlaybackStarted = false
        // The new session number makes chunks and callbacks still in flight from earlier work
        // stale.
        resetPlayback()
        this.onComplete = onComplete
        setSpeaking(true)
        startSynthesis(text, voiceName)
        return true
    }

    override fun startStream(
        voiceName: String,
        playbackObserver: TTSManager.StreamPlaybackObserver?,
        onComplete: (() -> Unit)?
    ): Boolean {
        if (!initialized || !NetworkUtils.isConnected()) {
            onComplete?.invoke()
            return false
        }
        // Any active utterance or stream is always stopped here, and its stream callback runs.
        if (speaking.get()) stopInternal()
        resetPlayback()
        setSpeaking(true)
        streamMode = true
        streamEnded = false
        // The stream stays idle until feedStreamChunk queues the first complete sentence.
        streamIdle = true
        streamVoice = voiceName
        streamPlaybackObserver = playbackObserver
        streamPlaybackStarted = false
        streamPlaybackFailed = false
        streamComplete = onComplete
        sentenceQueue.clear()
        streamBuffer.clear()
        return true
    }

    override fun feedStreamChunk(chunk: String) {
        if (!streamMode) return
        streamBuffer.append(chunk)
        // Cuts every complete sentence off the front of the buffer. Example: the buffer "Hi! How
        // are" queues "Hi!" and keeps " How are" until more text or endStream arrives.
        while (true) {
            val end = streamBuffer.indexOfFirst { it in "。！？；\n!?" }
            if (end < 0) break
            val sentence = streamBuffer.substring(0, end + 1).trim()
            streamBuffer.delete(0, end + 1)
            // A lone newline trims to nothing and is dropped.
            if (sentence.isNotBlank()) sentenceQueue.addLast(sentence)
        }
        // This does nothing while a sentence is in flight; the queue is then drained from
        // completeCurrent.
        speakNextStreamSentence()
    }

    override fun endStream() {
        if (!streamMode) return
        // Leftover text with no terminator is spoken as the final sentence.
        val tail = streamBuffer.toString().trim()
        if (tail.isNotBlank()) sentenceQueue.addLast(tail)
        streamBuffer.clear()
        streamEnded = true
        speakNextStreamSentence()
        // Finishes at once only if nothing is queued or playing; otherwise the last
        // completeCurrent does it.
        finishStreamIfReady()
    }

    override fun isStreamMode(): Boolean = streamMode

    override fun pausePlayback(): Boolean {
        if (!speaking.get()) return false
        if (paused.get()) return true
        // With no usable track, nothing is playing yet, so only the flags change and playChunk
        // waits on pausedState before writing.
        val paused = synchronized(trackLock) {
            val track = audioTrack?.takeIf { it.state == AudioTrack.STATE_INITIALIZED } ?: run {
                setPaused(true)
                setAudioPlaying(false)
                return@synchronized true
            }
            try {
                track.pause()
                setPaused(true)
                setAudioPlaying(false)
                true
            } catch (t: Throwable) {
                logE("暂停语音播放失败：${t.message}", TAG)
                false
            }
        }
        // Cancels the timer so a paused utterance is not reported as finished.
        if (paused) completionJob?.cancel()
        return paused
    }

    override fun resumePlayback(): Boolean {
        if (!speaking.get()) return false
        if (!paused.get()) return true
        val resumed = synchronized(trackLock) {
            val track = audioTrack?.takeIf { it.state == AudioTrack.STATE_INITIALIZED } ?: run {
                setPaused(false)
                setAudioPlaying(false)
                return@synchronized true
            }
            try {
                track.play()
                setPaused(false)
                // Audio counts as playing only if more bytes were written than played. Example: 10
                // 000 bytes written and 4 000 frames played means 8 000 bytes played, so playing
                // is true.
                val headBytes = (playbackHeadFrames() - sessionStartFrames)
                    .coerceAtLeast(0L) * BYTES_PER_FRAME
                setAudioPlaying(writtenBytes > headBytes)
                true
            } catch (t: Throwable) {
                logE("继续语音播放失败：${t.message}", TAG)
                false
            }
        }
        // The timer is re-armed here only if synthesis already ended; otherwise the next write
        // arms it.
        if (resumed && synthesisEnded) scheduleCompletion()
        return resumed
    }

    /**
     * Calls the stream completion callback but not a speak onComplete.
     */
    override fun stop() {
        stopInternal()
    }

    override fun cancel() {
        // Neither completion callback runs, but a stream observer still receives Interrupted.
        stopInternal(invokeComplete = false, invokeStreamComplete = false)
    }

    private fun speakNextStreamSentence() {
        // Only one sentence is synthesized at a time; completeCurrent sets streamIdle back.
        if (!streamMode || !streamIdle || sentenceQueue.isEmpty()) return
        streamIdle = false
        // Each sentence gets its own session but keeps the same track, so the head baseline is
        // taken again.
        resetPlayback()
        startSynthesis(sentenceQueue.removeFirst(), streamVoice)
    }

    private fun finishStreamIfReady() {
        // Requires endStream to have run, the queue to be empty and the last sentence to be done.
        if (!streamMode || !streamEnded || sentenceQueue.isNotEmpty() || !streamIdle) return
        streamMode = false
        setSpeaking(false)
        releaseAudioTrack()
        val onComplete = streamComplete
        val playbackObserver = streamPlaybackObserver
        // A stream that never reached the track, or had any failed sentence, reports Failed.
        val playbackResult = if (!streamPlaybackFailed && streamPlaybackStarted) {
            TTSManager.StreamPlaybackResult.Completed
        } else {
            TTSManager.StreamPlaybackResult.Failed
        }
        streamPlaybackObserver = null
        streamPlaybackStarted = false
        streamComplete = null
        mainScope.launch {
            playbackObserver?.onPlaybackFinished(playbackResult)
            onComplete?.invoke()
        }
    }

    /**
     * Cancelling the timer stops a previous session's completion from firing into the new one.
     */
    private fun resetPlayback() {
        sessionId++
        setPaused(false)
        writtenBytes = 0
        sessionStartFrames = playbackHeadFrames()
        synthesisEnded = false
        completionJob?.cancel()
        completionJob = null
    }

    private fun startSynthesis(text: String, voiceName: String) {
        // Captured so a failure that arrives after a stop or a newer session is not applied.
        val currentSession = sessionId
        audioScope.launch {
            val synthesizer = getOrCreateTts(voiceName) ?: run {
                if (currentSession == sessionId) completeCurrent(failed = true)
                return@launch
            }
            synthesizer.registerCallbacks(callbacks(currentSession))
            // The session number goes in as the user tag; a nonzero return means the run did not
            // start.
            val ret = synthesizer.aRun(text, currentSession)
            if (ret != 0) {
                logE("语音合成启动失败：$ret", TAG)
                showSynthesisError(ret, null)
                if (currentSession == sessionId) completeCurrent(failed = true)
            }
        }
    }

    private fun getOrCreateTts(voiceName: String): TTS? = synchronized(this) {
        // Reused while the voice is unchanged; a different voice stops and drops the old instance
        // first.
        tts?.let { if (ttsVoice == voiceName) return@synchronized it }
        try { tts?.stop() } catch (_: Throwable) {}
        tts = null
        ttsVoice = ""

        val created = if (personateSupported) {
            try {
                PersonateTTS(voiceName).apply {
                    sparkAssist(true)
                    oralLevel("mid")
                    sampleRate(SAMPLE_RATE)
                    encoding("raw")
                    bitDepth(16)
                    channels(1)
                    scn(0)
                    speed(50)
                    pitch(50)
                    volume(100)
                }
            } catch (t: Throwable) {
                personateSupported = false
                logE("超拟人合成不可用，降级在线合成：${t.message}", TAG)
                null
            }
        } else null
        // The fallback uses the same PCM format, so playback is unchanged, though its speed
        // setting differs.
        val engine = created ?: OnlineTTS(voiceName).apply {
            sampleRate(SAMPLE_RATE)
            encoding("raw")
            bitDepth(16)
            channels(1)
            speed(65)
            pitch(50)
            volume(100)
        }
        tts = engine
        ttsVoice = voiceName
        engine
    }

    /**
     * Each callback set ignores everything once sessionId has moved past the session it was made
     * for.
     */
    private fun callbacks(currentSession: Long) = object : TTSCallbacks {
        override fun onResult(result: TTS.TTSResult, usrTag: Any?) {
            if (currentSession != sessionId) return
            audioScope.launch {
                val data = result.data
                if (data != null && data.isNotEmpty()) {
                    // len is used only when it lies within the array. Example: a len of 0, or one
                    // larger than data.size, falls back to data.size.
                    val audioLen = result.len.takeIf { it in 1..data.size } ?: data.size
                    audioChunks.emit(AudioChunk(currentSession, data.copyOf(audioLen)))
                }
                // Handled in the same coroutine after the emit, so the final chunk is queued
                // before synthesisEnded is set.
                if (result.status == END_STATUS && currentSession == sessionId) {
                    synthesisEnded = true
                    scheduleCompletion()
                }
            }
        }

        override fun onEvent(event: TTS.TTSEvent, usrTag: Any?) {
            if (currentSession == sessionId) logD("语音合成事件：${event.type}", TAG)
        }

        override fun onError(error: TTS.TTSError, usrTag: Any?) {
            if (currentSession != sessionId) return
            logE("语音合成错误：${error.code} ${error.errMsg}", TAG)
            showSynthesisError(error.code, error.errMsg)
            // In stream mode this fails only the current sentence and moves on to the next.
            completeCurrent(failed = true)
        }
    }

    private fun showSynthesisError(errorCode: Int, rawMessage: String?) {
        val message = AsrErrorTips.of(errorCode, rawMessage)
        // Callers include the audio thread, so the toast is posted to the main scope.
        mainScope.launch {
            ToastUtils.showLong(message)
        }
    }

    /**
     * Drops stale chunks, creates the track on demand, then writes until the chunk is done, the
     * session changes or a write fails.
     */
    private suspend fun playChunk(chunk: AudioChunk) {
        if (chunk.sessionId != sessionId) return
        val track = synchronized(trackLock) {
            val current = audioTrack
            if (current != null && current.state == AudioTrack.STATE_INITIALIZED) current
            else createAudioTrack()?.also { audioTrack = it }
        }
        if (track == null) {
            logE("音频播放器初始化失败，放弃当前语音片段", TAG)
            if (chunk.sessionId == sessionId) completeCurrent(failed = true)
            return
        }
        var written = 0
        while (written < chunk.bytes.size && chunk.sessionId == sessionId) {
            // Suspends until resumed; a pause can still land after this, so it is checked again
            // under the lock.
            pausedState.first { !it }
            if (chunk.sessionId != sessionId) return
            val ret = synchronized(trackLock) {
                if (paused.get()) return@synchronized 0
            // A stop may have released or replaced the track between the wait and taking the lock.
            if (chunk.sessionId != sessionId ||
                audioTrack != track ||
                track.state != AudioTrack.STATE_INITIALIZED
            ) {
                return@synchronized AudioTrack.ERROR_INVALID_OPERATION
                }
                try {
                    if (track.playState != AudioTrack.PLAYSTATE_PLAYING) track.play()
                    // An observer that wants PCM gets the unwritten rest of the chunk, and writes
                    // become blocking, so they wait for room instead of returning a partial count.
                    val pcmObserver = streamPlaybackObserver?.takeIf { it.requiresPcm }
                    if (pcmObserver != null) {
                        if (!streamPlaybackStarted) {
                            streamPlaybackStarted = true
                            pcmObserver.onPlaybackStarted()
                        }
                        pcmObserver.onPcmWritten(
                            chunk.bytes.copyOfRange(written, chunk.bytes.size)
                        )
                    }
                    // A non-blocking write may take only part of the chunk, so the loop resumes
                    // from written.
                    track.write(
                        chunk.bytes,
                        written,
                        chunk.bytes.size - written,
                        if (pcmObserver != null) {
                            AudioTrack.WRITE_BLOCKING
                        } else {
                            AudioTrack.WRITE_NON_BLOCKING
                        }
                    )
                } catch (t: Throwable) {
                    logE("播放语音片段失败：${t.message}", TAG)
                    AudioTrack.ERROR_INVALID_OPERATION
                }.also { value ->
                    if (value > 0) {
                        writtenBytes += value
                        setAudioPlaying(true)
                    }
                }
            }
            when {
                ret > 0 -> {
                    // An observer without PCM is told playback started after the first successful
                    // write.
                    if (!streamPlaybackStarted && chunk.sessionId == sessionId) {
                        streamPlaybackObserver
                            ?.takeUnless { it.requiresPcm }
                            ?.let {
                                streamPlaybackStarted = true
                                it.onPlaybackStarted()
                            }
                    }
                    written += ret
                    // Re-armed after each write, because the remaining time grows with every
                    // chunk.
                    scheduleCompletion()
                }
                // Zero means paused or a full track buffer, so the loop polls again after 10 ms.
                ret == 0 -> delay(10)
                else -> {
                    // A negative result fails the session and drops the track, so the next session
                    // creates a fresh one.
                    if (chunk.sessionId == sessionId) {
                        releaseAudioTrack()
                        completeCurrent(failed = true)
                    }
                    return
                }
            }
        }
    }

    private fun createAudioTrack(): AudioTrack? {
        val minSize = AudioTrack.getMinBufferSize(
            SAMPLE_RATE,
            AudioFormat.CHANNEL_OUT_MONO,
            AudioFormat.ENCODING_PCM_16BIT
        )
        // getMinBufferSize reports errors as zero or negative values.
        if (minSize <= 0) {
            logE("获取 AudioTrack 缓冲区失败：$minSize", TAG)
            return null
        }
        val track = runCatching {
            // The buffer is 2 times the minimum with a PCM observer and 8 times otherwise.
            AudioTrack(
                AudioManager.STREAM_MUSIC,
                SAMPLE_RATE,
                AudioFormat.CHANNEL_OUT_MONO,
                AudioFormat.ENCODING_PCM_16BIT,
                minSize * if (streamPlaybackObserver?.requiresPcm == true) 2 else 8,
                AudioTrack.MODE_STREAM
            )
        }.onFailure { logE("创建 AudioTrack 失败：${it.message}", TAG) }.getOrNull()
            ?: return null
        // A track that was built but is not initialized is released right away, and null is
        // returned.
        if (track.state != AudioTrack.STATE_INITIALIZED) {
            logE("AudioTrack 未完成初始化，state=${track.state}", TAG)
            runCatching { track.release() }
            return null
        }
        return track
    }

    private fun scheduleCompletion() {
        completionJob?.cancel()
        // Nothing is scheduled before synthesis ends or while paused.
        if (!synthesisEnded || paused.get()) return
        completionJob = mainScope.launch {
            val playedFrames = (playbackHeadFrames() - sessionStartFrames)
                .coerceAtLeast(0L)
            val playedBytes = playedFrames * BYTES_PER_FRAME
            val remainingBytes = (writtenBytes - playedBytes).coerceAtLeast(0L)
            // Example: 64 000 bytes written and 16 000 frames played leaves 32 000 bytes, which is
            // 1 000 ms, so the wait is 1 480 ms, never more than 6 000 ms.
            val remainingMs = remainingBytes * 1000L / (SAMPLE_RATE * BYTES_PER_FRAME)
            delay((remainingMs + 480).coerceAtMost(6_000))
            // Re-checked in case a pause lands just as the delay ends.
            if (!paused.get()) completeCurrent()
        }
    }

    private fun playbackHeadFrames(): Long = synchronized(trackLock) {
        runCatching {
            // The head position is an int that wraps; masking reads it as unsigned, and a missing
            // track or any error counts as 0.
            audioTrack?.takeIf { it.state == AudioTrack.STATE_INITIALIZED }
                ?.playbackHeadPosition?.toLong()?.and(0xffff_ffffL) ?: 0L
        }.getOrDefault(0L)
    }

    private fun completeCurrent(failed: Boolean = false) {
        completionJob?.cancel()
        completionJob = null
        setAudioPlaying(false)
        // In stream mode only the sentence ends: the next one starts after a short delay, or the
        // stream tries to finish.
        if (streamMode) {
            // One failed sentence marks the whole stream as failed.
            streamPlaybackFailed = streamPlaybackFailed || failed
            streamIdle = true
            if (sentenceQueue.isNotEmpty()) {
                mainScope.launch {
                    delay(STREAM_NEXT_DELAY_MS)
                    speakNextStreamSentence()
                }
            } else {
                finishStreamIfReady()
            }
            return
        }
        setSpeaking(false)
        val callback = onComplete
        // Cleared before launching, so the callback runs at most once.
        onComplete = null
        mainScope.launch { callback?.invoke() }
    }

    private fun stopInternal(
        invokeComplete: Boolean = false,
        invokeStreamComplete: Boolean = true
    ) {
        // Callbacks are captured before the fields are cleared, then run on the main thread.
        val streamCallback = streamComplete.takeIf { invokeStreamComplete }
        val playbackObserver = streamPlaybackObserver
        sentenceQueue.clear()
        streamBuffer.clear()
        streamMode = false
        streamEnded = false
        streamIdle = false
        streamComplete = null
        streamPlaybackObserver = null
        streamPlaybackStarted = false
        sessionId++
        completionJob?.cancel()
        // Errors from stopping the synthesizer are ignored, so the rest of the teardown always
        // runs.
        try { tts?.stop() } catch (_: Throwable) {}
        releaseAudioTrack()
        setPaused(false)
        setAudioPlaying(false)
        setSpeaking(false)
        val callback = onComplete
        onComplete = null
        mainScope.launch {
            playbackObserver?.onPlaybackFinished(
                TTSManager.StreamPlaybackResult.Interrupted
            )
            streamCallback?.invoke()
            if (invokeComplete) callback?.invoke()
        }
    }

    private fun releaseAudioTrack() {
        synchronized(trackLock) {
            // The field is nulled under the lock, so an in-progress write sees audioTrack != track
            // and stops; stop and release errors are ignored.
            val track = audioTrack
            audioTrack = null
            runCatching {
                if (track?.state == AudioTrack.STATE_INITIALIZED) track.stop()
            }
            runCatching { track?.release() }
        }
    }

    private fun setSpeaking(value: Boolean) {
        // Keeps the atomic flag and its StateFlow in step before notifying the listener.
        speaking.set(value)
        _speakingState.value = value
        stateListener?.invoke()
    }

    private fun setAudioPlaying(value: Boolean) {
        _audioPlayingState.value = value
        stateListener?.invoke()
    }

    private fun setPaused(value: Boolean) {
        paused.set(value)
        _pausedState.value = value
        stateListener?.invoke()
    }

    /**
     * The session tag lets playChunk drop audio from a stopped or superseded utterance.
     */
    private data class AudioChunk(val sessionId: Long, val bytes: ByteArray)
}

/*
 * Streams text to a cloud speech-synthesis service through the NativeNui SDK and plays the
 * returned 16 kHz mono 16-bit PCM on an AudioTrack. Each utterance or stream is a Session held in
 * current, and begin replaces any earlier one. SDK calls run one at a time on a dedicated thread
 * through command. PCM arrives in SDK callbacks and passes through the session's channel to play,
 * which runs on an IO coroutine. A main-thread watchdog and fail both end in finish, the only
 * place that clears current, releases the track, cancels the SDK task and reports to the observer
 * and onComplete. Every callback and coroutine first checks current === session, so work left over
 * from a replaced session is dropped.
 */
package com.brinobex.elderly.general.voice

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioTrack
import android.os.SystemClock
import android.util.Log
import com.alibaba.idst.nui.Constants
import com.alibaba.idst.nui.INativeStreamInputTtsCallback
import com.alibaba.idst.nui.NativeNui
import com.blankj.utilcode.util.NetworkUtils
import com.blankj.utilcode.util.ToastUtils
import com.brinobex.elderly.general.api.ApiHeaderProvider
import com.brinobex.elderly.general.app.PrivacyConsentManager
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import org.json.JSONObject

/** 阿里云百炼（DashScope）WebSocket 流式语音合成实现。 */
internal object AliyunTtsEngine : TtsEngine {
    /**
     * Samples per second, used both in the synthesis request and for the AudioTrack; with 2-byte
     * mono samples, one second of audio is 32000 bytes.
     */
    private const val SAMPLE_RATE = 16000
    /**
     * Milliseconds without activity after which the watchdog fails a session whose synthesis has
     * not completed; callbacks, fed chunks and endStream all refresh lastActivity.
     */
    private const val IDLE_TIMEOUT_MS = 60_000L
    /**
     * Limit of 16 MiB on PCM that has been received but not yet taken by play; at 32000 bytes per
     * second this is about 524 seconds of audio.
     */
    private const val MAX_BUFFERED_BYTES = 16L * 1024L * 1024L

    /**
     * A single NativeNui instance, created lazily on the SDK thread and reused by every later
     * session.
     */
    private var sdkEngine: NativeNui? = null
    /**
     * One daemon thread, so all SDK calls, including the cancel queued by finish, run in
     * submission order and never overlap.
     */
    private val sdkScope = CoroutineScope(
        SupervisorJob() + Executors.newSingleThreadExecutor { Thread(it, "Aliyun-TTS-SDK").apply { isDaemon = true } }
            .asCoroutineDispatcher()
    )
    private val playbackScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Main-thread scope for fail, finish notifications and the watchdog; immediate dispatch runs
     * the work at once when the caller is already on main.
     */
    private val mainScope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    @Volatile private var initialized = false
    /**
     * The active session, or null when idle; comparing identity against it is how stale callbacks
     * and coroutines tell that they are obsolete.
     */
    @Volatile private var current: Session? = null

    private val speaking = MutableStateFlow(false)
    private val audioPlaying = MutableStateFlow(false)
    private val paused = MutableStateFlow(false)
    private val error = MutableStateFlow<String?>(null)

    val lastError: StateFlow<String?> = error.asStateFlow()
    override val speakingState: StateFlow<Boolean> = speaking.asStateFlow()
    override val audioPlayingState: StateFlow<Boolean> = audioPlaying.asStateFlow()
    override val pausedState: StateFlow<Boolean> = paused.asStateFlow()
    override var stateListener: (() -> Unit)? = null

    /**
     * Enabled only with privacy consent and a non-blank key; the error message is set only when
     * the key is missing, so missing consent returns false without a message.
     */
    override fun init(context: Context): Boolean {
        initialized = PrivacyConsentManager.hasConsent(context) && !AliyunTtsConfig.API_KEY.isBlank()
        if (!initialized && AliyunTtsConfig.API_KEY.isBlank()) error.value = "未配置 AliyunTtsConfig.API_KEY，请配置后重新构建"
        return initialized
    }

    override fun speak(text: String, voiceName: String, interruptIfSpeaking: Boolean, onComplete: (() -> Unit)?): Boolean =
        speakConfigured(text, interruptIfSpeaking, TtsSettings.current, onComplete)

    /**
     * Returns false for blank text, or when a session is active and interruptIfSpeaking is false;
     * in every other case begin decides.
     */
    internal fun speakConfigured(
        text: String,
        interruptIfSpeaking: Boolean,
        configuration: TtsConfiguration,
        onComplete: (() -> Unit)?
    ): Boolean = text.isNotBlank() && (current == null || interruptIfSpeaking) &&
        begin(false, text, null, configuration, onComplete)

    override fun startStream(voiceName: String, playbackObserver: TTSManager.StreamPlaybackObserver?, onComplete: (() -> Unit)?): Boolean =
        startStreamConfigured(playbackObserver, TtsSettings.current, onComplete)

    internal fun startStreamConfigured(
        playbackObserver: TTSManager.StreamPlaybackObserver?,
        configuration: TtsConfiguration,
        onComplete: (() -> Unit)?
    ): Boolean = begin(true, null, playbackObserver, configuration, onComplete)

    /**
     * Returns false without touching the current session when not initialized or offline.
     * Otherwise it cancels the old session without a completion callback, installs the new one,
     * and starts playback and the watchdog before the SDK call. It returns true even though the
     * SDK start runs later and may still fail through fail.
     */
    private fun begin(
        streaming: Boolean,
        text: String?,
        observer: TTSManager.StreamPlaybackObserver?,
        configuration: TtsConfiguration,
        completion: (() -> Unit)?
    ): Boolean {
        if (!initialized || !NetworkUtils.isConnected()) return false
        cancel()
        // Falls back to a random id when the header provider gives a blank device id.
        val deviceId = ApiHeaderProvider.getDeviceId().ifBlank { UUID.randomUUID().toString() }
        val session = Session(streaming, configuration, deviceId, observer, completion)
        current = session
        Log.i("阿里语音", "开始合成：session=${session.id}，streaming=$streaming，voice=${configuration.aliyunVoice}")
        error.value = null
        updateState(true, false, false)
        session.playback = playbackScope.launch { play(session) }
        // Polls once a second until the session is replaced or synthesis completes. Example: last
        // activity at 10 000 ms and now at 71 000 ms gives 61 000, which is over 60 000, so the
        // session fails.
        session.watchdog = mainScope.launch {
            while (current === session && !session.synthesisComplete) {
                delay(1_000)
                if (SystemClock.elapsedRealtime() - session.lastActivity > IDLE_TIMEOUT_MS) {
                    fail(session, "阿里语音合成超时，请重试")
                }
            }
        }
        command(session) { engine ->
            val nls = JSONObject()
                .put("url", "wss://dashscope.aliyuncs.com/api-ws/v1/inference")
                .put("apikey", AliyunTtsConfig.API_KEY)
                .put("device_id", session.deviceId)
                .put("complete_waiting_ms", 15_000)
                .toString()
            // Asks for raw PCM at SAMPLE_RATE so the bytes can be written directly to the track
            // built by createTrack.
            val tts = JSONObject()
                .put("model", "qwen-audio-3.1-tts-flash")
                .put("voice", session.configuration.aliyunVoice)
                .put("format", "pcm")
                .put("sample_rate", SAMPLE_RATE)
                .put("volume", 50)
                .put("rate", 1.0)
                .put("pitch", 1.0)
                .put("enable_ssml", false)
                .toString()
            // Streaming mode opens the task without text, and chunks follow through
            // feedStreamChunk. One-shot mode sends the whole text and sets hasText, so play
            // requires audio to come back.
            if (streaming) engine.startStreamInputTts(
                callbacks(session),
                nls,
                tts,
                session.id,
                5,
                false
            ) else {
                session.hasText = true
                engine.asyncPlayStreamInputTts(callbacks(session), nls, tts, text.orEmpty(), session.id, 5, false)
            }
        }
        return true
    }

    /**
     * Queues operation on the SDK thread and skips it if the session was replaced in the meantime;
     * a nonzero return code or any exception becomes fail for this session.
     */
    private fun command(session: Session, operation: (NativeNui) -> Int) {
        sdkScope.launch {
            if (current !== session) return@launch
            try {
                // Uses the session's engine if it has one, else the shared one, else creates a new
                // engine and stores it in both places.
                val engine = session.engine ?: (sdkEngine ?: NativeNui(Constants.ModeType.MODE_STREAM_INPUT_TTS)
                    .also { sdkEngine = it }).also { session.engine = it }
                val code = operation(engine)
                if (code != 0) fail(session, "阿里语音合成调用失败（$code）")
            } catch (error: Throwable) {
                fail(session, "阿里语音服务启动失败（${error.javaClass.simpleName}）")
            }
        }
    }

    /**
     * Ignored when idle, in one-shot mode, after endStream, or for an empty chunk; hasText is set
     * on the SDK thread just before the chunk is sent.
     */
    override fun feedStreamChunk(chunk: String) {
        val session = current ?: return
        if (!session.streaming || session.inputEnded || chunk.isEmpty()) return
        command(session) {
            session.hasText = true
            session.lastActivity = SystemClock.elapsedRealtime()
            it.sendStreamInputTts(chunk)
        }
    }

    /**
     * Marks input as ended at once, so later chunks are dropped. If text was sent, it asks the SDK
     * to finish. If none was sent, it closes the PCM channel itself, so play drains and completes
     * without expecting audio.
     */
    override fun endStream() {
        val session = current ?: return
        if (!session.streaming || session.inputEnded) return
        session.inputEnded = true
        command(session) {
            session.lastActivity = SystemClock.elapsedRealtime()
            if (session.hasText) it.asyncStopStreamInputTts() else {
                session.synthesisComplete = true
                session.pcm.close()
                0
            }
        }
    }

    override fun isStreamMode(): Boolean = current?.streaming == true

    private fun callbacks(session: Session) = object : INativeStreamInputTtsCallback {
        override fun onStreamInputTtsEventCallback(
            event: INativeStreamInputTtsCallback.StreamInputTtsEvent?,
            taskId: String?,
            sessionId: String?,
            retCode: Int,
            errorMessage: String?,
            timestamp: String?,
            allResponse: String?
        ) {
            if (current !== session) return
            session.lastActivity = SystemClock.elapsedRealtime()
            // Per-sentence events are frequent and are not logged.
            if (event != INativeStreamInputTtsCallback.StreamInputTtsEvent.STREAM_INPUT_TTS_EVENT_SENTENCE_SYNTHESIS) {
                Log.i("阿里语音", "合成事件：session=${session.id}，event=$event，retCode=$retCode")
            }
            when (event) {
                INativeStreamInputTtsCallback.StreamInputTtsEvent.STREAM_INPUT_TTS_EVENT_SYNTHESIS_COMPLETE -> {
                    // Closing the channel lets the for loop in play end once the queued chunks are
                    // consumed.
                    session.synthesisComplete = true
                    session.pcm.close()
                }
                INativeStreamInputTtsCallback.StreamInputTtsEvent.STREAM_INPUT_TTS_EVENT_TASK_FAILED -> {
                    // Removes the key from the server message and cuts it to 240 characters before
                    // it reaches the log and the toast.
                    val message = errorMessage.orEmpty().replace(AliyunTtsConfig.API_KEY, "[redacted]").take(240)
                    fail(session, "阿里语音合成失败（$retCode）：$message")
                }
                else -> Unit
            }
        }

        override fun onStreamInputTtsDataCallback(data: ByteArray?) {
            if (current !== session || data == null || data.isEmpty()) return
            session.lastActivity = SystemClock.elapsedRealtime()
            // Bytes are counted here before sending and subtracted in play when taken; once more
            // than 16 MiB is pending, the session fails.
            val queued = session.queuedBytes.addAndGet(data.size.toLong())
            if (queued > MAX_BUFFERED_BYTES) {
                fail(session, "待播放音频过多，请继续播放后重试")
                return
            }
            // Queues a copy, so the queued bytes do not depend on the array passed in.
            val copy = data.copyOf()
            // A send on the unlimited channel can fail only after the channel is closed or
            // cancelled; this counts as an error only while the session is current and synthesis
            // is incomplete.
            if (!session.pcm.trySend(copy).isSuccess && current === session && !session.synthesisComplete) fail(session, "阿里音频接收失败，请重试")
        }
    }

    private suspend fun play(session: Session) {
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_AUDIO)
        var written = 0L
        var started = false
        var carry: Byte? = null
        try {
            for (chunk in session.pcm) {
                session.queuedBytes.addAndGet(-chunk.size.toLong())
                // 16 位 PCM 按两字节对齐写入，多出的单字节留给下一块
                val bytes = carry?.let { byteArrayOf(it) + chunk } ?: chunk
                // Example: a carried byte plus a 5-byte chunk makes 6 bytes, all usable, and
                // nothing is carried; 7 bytes would write 6 and carry the last one.
                val usable = bytes.size - (bytes.size % 2)
                carry = if (usable < bytes.size) bytes.last() else null
                var offset = 0
                while (offset < usable) {
                    // Suspends while paused and wakes on resume or when the session is replaced.
                    paused.first { !it || current !== session }
                    if (current !== session) return
                    // Runs under the lock so pause, resume and finish cannot interleave with
                    // creating, starting or writing the track; a pause that arrives first makes
                    // the count 0.
                    val count = synchronized(session.lock) {
                        if (current !== session) return
                        if (paused.value) 0
                        else (session.track ?: createTrack().also { session.track = it }).let { track ->
                            if (track.playState != AudioTrack.PLAYSTATE_PLAYING) track.play()
                            // A non-blocking write returns only what fits now; 0 means the buffer
                            // is full, and the loop then sleeps 10 ms without holding the lock.
                            track.write(bytes, offset, usable - offset, AudioTrack.WRITE_NON_BLOCKING)
                        }
                    }
                    when {
                        // A negative count is an AudioTrack error code and is handled as a
                        // playback failure.
                        count < 0 -> throw IllegalStateException("AudioTrack write: $count")
                        count == 0 -> delay(10)
                        else -> {
                            written += count
                            updateAudioState(session, true)
                            if (!started) {
                                Log.i("阿里语音", "开始播放 PCM：session=${session.id}")
                                started = true
                                session.observer?.onPlaybackStarted()
                            }
                            // Gives the observer exactly the bytes the track just accepted.
                            if (session.observer?.requiresPcm == true) session.observer.onPcmWritten(bytes.copyOfRange(offset, offset + count))
                            offset += count
                        }
                    }
                }
                if (current !== session) return
            }
            // An odd byte left over at the end is treated as a broken frame.
            carry?.let { throw IllegalStateException("Incomplete PCM frame") }
            // Only a session that sent text must produce audio; a stream ended by endStream with
            // no text may finish with nothing written.
            if (session.hasText && written <= 0) throw IllegalStateException("No PCM returned")
            // 等待 AudioTrack 把已写入的样本播完
            while (current === session) {
                paused.first { !it || current !== session }
                if (current !== session) return
                // The head position counts frames as an unsigned 32-bit value, hence the mask.
                // Dividing written by 2 turns bytes into frames, so 32000 bytes written finish
                // when the head reaches 16000.
                val head = synchronized(session.lock) { session.track?.playbackHeadPosition?.toLong()?.and(0xffff_ffffL) ?: 0L }
                if (head >= written / 2) break else delay(20)
            }
            // Reported as Failed when nothing was ever written, such as for an empty stream.
            mainScope.launch {
                finish(
                    session,
                    notifyCompletion = true,
                    playbackResult = if (started) {
                        TTSManager.StreamPlaybackResult.Completed
                    } else {
                        TTSManager.StreamPlaybackResult.Failed
                    }
                )
            }
        } catch (cancelled: CancellationException) {
            // Cancellation coming from finish is rethrown, so it is not reported as a playback
            // failure.
            throw cancelled
        } catch (error: Throwable) {
            fail(session, "阿里语音播放失败，请重试")
        }
    }

    /**
     * Builds a streaming track that matches the PCM format, with four times the minimum buffer. A
     * non-positive minimum, or a track that fails to initialize, throws, and play turns that into
     * fail.
     */
    private fun createTrack(): AudioTrack {
        val format = AudioFormat.Builder()
            .setSampleRate(SAMPLE_RATE)
            .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
            .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
            .build()
        val minimum = AudioTrack.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT)
        check(minimum > 0)
        return AudioTrack.Builder()
            .setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .build()
            )
            .setAudioFormat(format)
            .setBufferSizeInBytes(minimum * 4)
            .setTransferMode(AudioTrack.MODE_STREAM)
            .build()
            .also { if (it.state != AudioTrack.STATE_INITIALIZED) {
                it.release()
                throw IllegalStateException("AudioTrack unavailable")
            } }
    }

    /**
     * Sets paused under the session lock so play cannot write between the flag change and the
     * track pause; returns false only when idle.
     */
    override fun pausePlayback(): Boolean {
        val session = current ?: return false
        synchronized(session.lock) {
            paused.value = true
            runCatching { session.track?.pause() }
            audioPlaying.value = false
            stateListener?.invoke()
        }
        return true
    }

    /**
     * audioPlaying becomes true only if a track already exists, that is, once audio has started.
     */
    override fun resumePlayback(): Boolean {
        val session = current ?: return false
        synchronized(session.lock) {
            runCatching { session.track?.play() }
            paused.value = false
            audioPlaying.value = session.track != null
            stateListener?.invoke()
        }
        return true
    }

    /**
     * Streaming sessions get their completion callback on stop, while one-shot sessions behave as
     * in cancel.
     */
    override fun stop() {
        current?.let { finish(it, notifyCompletion = it.streaming) }
    }

    override fun cancel() {
        current?.let { finish(it, notifyCompletion = false) }
    }

    /**
     * Runs on main and acts only while the session is current, so several failures from one
     * session give one message and one finish.
     */
    private fun fail(session: Session, message: String) {
        mainScope.launch {
            if (current !== session) return@launch
            error.value = message
            Log.e("阿里语音", message)
            ToastUtils.showLong(message)
            finish(session, notifyCompletion = true, playbackResult = TTSManager.StreamPlaybackResult.Failed)
        }
    }

    /**
     * Acts once per session: the first call clears current under the lock and releases everything,
     * and later calls return at once. The SDK cancel is queued after any commands still pending on
     * the SDK thread.
     */
    private fun finish(
        session: Session,
        notifyCompletion: Boolean,
        playbackResult: TTSManager.StreamPlaybackResult = TTSManager.StreamPlaybackResult.Interrupted
    ) {
        synchronized(session.lock) {
            if (current !== session) return
            current = null
            session.pcm.cancel()
            session.playback?.cancel()
            session.watchdog?.cancel()
            session.track?.let { track ->
                runCatching { track.pause(); track.flush() }
                runCatching { track.release() }
            }
            session.track = null
            updateState(false, false, false)
        }
        // 在 SDK 线程上取消合成任务
        sdkScope.launch {
            runCatching { session.engine?.cancelStreamInputTts() }
            session.engine = null
        }
        // The observer always hears the result, but onComplete runs only when notifyCompletion is
        // true; both are posted to main after teardown.
        if (notifyCompletion || session.observer != null) {
            mainScope.launch {
                session.observer?.onPlaybackFinished(playbackResult)
                if (notifyCompletion) session.onComplete?.invoke()
            }
        }
    }

    /**
     * Sets all three flags together and notifies the listener once.
     */
    private fun updateState(state: Boolean, playing: Boolean, pausedValue: Boolean) {
        speaking.value = state
        audioPlaying.value = playing
        paused.value = pausedValue
        stateListener?.invoke()
    }

    /**
     * Skipped after replacement or while paused, so a late write cannot turn the playing flag back
     * on.
     */
    private fun updateAudioState(session: Session, playing: Boolean) {
        synchronized(session.lock) {
            if (current === session && !paused.value) {
                audioPlaying.value = playing
                stateListener?.invoke()
            }
        }
    }

    /**
     * State for one request; identity with current decides whether its callbacks and coroutines
     * may still act.
     */
    private class Session(
        val streaming: Boolean,
        val configuration: TtsConfiguration,
        val deviceId: String,
        val observer: TTSManager.StreamPlaybackObserver?,
        val onComplete: (() -> Unit)?
    ) {
        val id: String = UUID.randomUUID().toString()
        /**
         * Unbounded so the SDK callback never suspends or drops data; the amount held is limited
         * instead by queuedBytes against MAX_BUFFERED_BYTES.
         */
        val pcm = Channel<ByteArray>(Channel.UNLIMITED)
        val queuedBytes = AtomicLong(0)
        val lock = Any()
        var engine: NativeNui? = null
        var track: AudioTrack? = null
        var playback: Job? = null
        var watchdog: Job? = null
        @Volatile var lastActivity: Long = SystemClock.elapsedRealtime()
        @Volatile var inputEnded = false
        @Volatile var synthesisComplete = false
        /**
         * True once text has gone to the SDK; it decides whether endStream asks the SDK to stop
         * and whether play requires PCM.
         */
        var hasText = false
    }
}

/*
 * Sends one-shot and streamed speech to either the iFlytek or the Aliyun engine, chosen per call
 * from the selected digital role's voice settings or from an explicit reminder voice. init must
 * succeed first, because it stores the application context that selectEngine needs. Every call
 * returns false without privacy consent. Only one engine is active at a time: switching cancels
 * the old one, and the shared speaking, audioPlaying and paused flows mirror only the active
 * engine. While a reminder holds reminderPlaybackOwner, ordinary speak, stream, pause, resume,
 * stop and cancel calls are refused until cancelReminder runs or the reminder fails to start.
 */
package com.brinobex.elderly.general.voice

import android.content.Context
import android.util.Log

import com.brinobex.elderly.general.app.DigitalRoleStore
import com.brinobex.elderly.general.app.PrivacyConsentManager

import java.lang.ref.WeakReference

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

object TTSManager {
    enum class StreamPlaybackResult { Completed, Interrupted, Failed }
    /**
     * Only onPlaybackStarted must be implemented; requiresPcm defaults to true and the other
     * callbacks default to no-ops.
     */
    interface StreamPlaybackObserver {
        val requiresPcm: Boolean get() = true
        fun onPlaybackStarted()
        fun onPcmWritten(data: ByteArray) {}
        fun onPlaybackFinished(result: StreamPlaybackResult) {}
    }
    const val SAMPLE_RATE = 16000
    const val VOICE_MALE = "x6_lingfeiyi_pro"
    const val VOICE_FEMALE = "x6_lingxiaoyue_pro"
    const val VOICE_CHILD = "x6_lingfeiyi_pro"
    /**
     * Set only by a successful consent check in init; while unset or cleared, selectEngine returns
     * null and every playback call fails.
     */
    @Volatile private var appContextRef: WeakReference<Context>? = null
    /**
     * A non-null value blocks all non-reminder playback; cancelReminder compares it by equality to
     * decide who may release it.
     */
    private var reminderPlaybackOwner: Any? = null
    private val speaking = MutableStateFlow(false)
    private val audioPlaying = MutableStateFlow(false)
    private val paused = MutableStateFlow(false)
    val speakingState: StateFlow<Boolean> = speaking.asStateFlow()
    val audioPlayingState: StateFlow<Boolean> = audioPlaying.asStateFlow()
    val pausedState: StateFlow<Boolean> = paused.asStateFlow()
    val lastError: StateFlow<String?> = AliyunTtsEngine.lastError
    /**
     * Starts as iFlytek and changes only in selectEngine; it is volatile so the unsynchronized
     * stream methods see the latest engine.
     */
    @Volatile private var active: TtsEngine = IflytekTtsEngine

    init {
        // Both engines report state changes, but publish drops those from whichever engine is not
        // active.
        IflytekTtsEngine.stateListener = { publish(IflytekTtsEngine) }
        AliyunTtsEngine.stateListener = { publish(AliyunTtsEngine) }
    }

    fun init(
        context: Context,
        voiceType: Int? = DigitalRoleStore.loadSelectedRole()?.voiceType,
        voicePlatform: Int? = if (voiceType != null) {
            DigitalRoleStore.loadSelectedRole()?.voice?.platform
        } else null
    ): Boolean {
        val appContext = context.applicationContext
        // Returning here leaves appContextRef untouched, so if init never passes this check, later
        // playback calls keep failing.
        if (!PrivacyConsentManager.hasConsent(appContext)) return false
        appContextRef = WeakReference(appContext)
        TtsSettings.refreshIfNeeded()
        val config = configurationForVoice(voiceType, voicePlatform)
        // Only the engine for the resolved provider is initialised here; the other is initialised
        // by selectEngine when a call first routes to it.
        return engineFor(config.provider).init(appContext)
    }

    private fun engineFor(provider: TtsProvider): TtsEngine = when (provider) {
        TtsProvider.IFLYTEK -> IflytekTtsEngine
        TtsProvider.ALIYUN -> AliyunTtsEngine
    }

    private fun configurationForVoice(
        voiceType: Int?,
        voicePlatform: Int?,
        voiceParam: String? = null
    ): TtsConfiguration =
        TtsSettings.debugOverride ?: TtsSettings.current.forVoice(voiceType, voicePlatform, voiceParam)

    private fun selectEngine(configuration: TtsConfiguration): TtsEngine? {
        val context = appContextRef?.get() ?: return null
        if (!PrivacyConsentManager.hasConsent(context)) return null
        TtsSettings.refreshIfNeeded()
        val engine = engineFor(configuration.provider)
        // Cancel the old engine before switching so its audio stops, then publish so the shared
        // flows show the new engine at once rather than at its next state change.
        if (active != engine) {
            active.cancel()
            active = engine
            publish(engine)
        }
        // init runs on every selection, and a false result fails the whole call, although active
        // has already been switched by then.
        return engine.takeIf { it.init(context) }
    }

    @Synchronized
    fun speak(
        text: String,
        voiceName: String = AvatarVoiceResolver.voiceNameForDigitalRole(DigitalRoleStore.loadSelectedRole()),
        interruptIfSpeaking: Boolean = false,
        voiceType: Int? = DigitalRoleStore.loadSelectedRole()?.voiceType,
        voicePlatform: Int? = if (voiceType != null) {
            DigitalRoleStore.loadSelectedRole()?.voice?.platform
        } else null,
        sourceResId: Int? = null,
        sourceDetail: String? = null,
        onComplete: (() -> Unit)? = null
    ): Boolean {
        if (reminderPlaybackOwner != null || text.isBlank()) return false
        // The busy check reads the engine that was active before selection, so a busy engine from
        // the other provider still blocks the call unless interruptIfSpeaking is set.
        if (active.speakingState.value && !interruptIfSpeaking) return false
        val config = configurationForVoice(voiceType, voicePlatform, voiceName)
        Log.i("语音播报", "单次播报：voiceType=${voiceType}，voicePlatform=${voicePlatform}，provider=${config.provider}，字数=${text.length}")
        val engine = selectEngine(config) ?: return false
        // Aliyun receives the whole configuration, so an override or a platform-derived voice
        // applies to it; iFlytek receives only voiceName.
        val started = if (engine == AliyunTtsEngine) {
            AliyunTtsEngine.speakConfigured(text, interruptIfSpeaking, config, onComplete)
        } else engine.speak(text, voiceName, interruptIfSpeaking, onComplete)
        if (started) {
            TtsContentLogger.logSpeech(
                source = "单次播报",
                businessSource = TtsContentLogger.resolveSource(appContextRef?.get(), sourceResId, sourceDetail),
                text = text,
                voiceName = voiceName,
                voiceType = voiceType,
                voicePlatform = voicePlatform,
                provider = config.provider
            )
        }
        return started
    }

    @Synchronized
    fun startStream(
        voiceName: String = AvatarVoiceResolver.voiceNameForDigitalRole(DigitalRoleStore.loadSelectedRole()),
        playbackObserver: StreamPlaybackObserver? = null,
        voiceType: Int? = DigitalRoleStore.loadSelectedRole()?.voiceType,
        voicePlatform: Int? = if (voiceType != null) {
            DigitalRoleStore.loadSelectedRole()?.voice?.platform
        } else null,
        sourceResId: Int? = null,
        sourceDetail: String? = null,
        onComplete: (() -> Unit)? = null
    ): Boolean {
        // Unlike speak, this has no busy check, so a stream can start while the active engine is
        // still speaking.
        if (reminderPlaybackOwner != null) return false
        val config = configurationForVoice(voiceType, voicePlatform, voiceName)
        Log.i("语音播报", "流式播报：voiceType=${voiceType}，voicePlatform=${voicePlatform}，provider=${config.provider}")
        val engine = selectEngine(config) ?: return false
        val started = if (engine == AliyunTtsEngine) {
            AliyunTtsEngine.startStreamConfigured(playbackObserver, config, onComplete)
        } else engine.startStream(voiceName, playbackObserver, onComplete)
        if (started) {
            // Opens the stream log entry that feedStreamChunk appends to and that endStream, stop
            // or cancel close.
            TtsContentLogger.beginStream(
                voiceName = voiceName,
                voiceType = voiceType,
                voicePlatform = voicePlatform,
                provider = config.provider,
                source = TtsContentLogger.resolveSource(appContextRef?.get(), sourceResId, sourceDetail)
            )
        }
        return started
    }

    @Synchronized
    internal fun speakReminder(owner: Any, text: String, voiceType: Int?, param: String?, voiceId: String?, platform: Int? = null, onComplete: () -> Unit): Boolean {
        if (reminderPlaybackOwner != null || text.isBlank()) return false
        val resolved = resolveReminderVoice(voiceType, platform, param, voiceId) ?: return false
        val engine = selectEngine(resolved.configuration) ?: return false
        // Ownership is taken before starting and reset in finally if the start returns false or
        // throws, so a failed reminder never leaves playback locked.
        reminderPlaybackOwner = owner
        var started = false
        try {
            // Reminders always interrupt whatever is currently playing.
            started = if (engine == AliyunTtsEngine) AliyunTtsEngine.speakConfigured(text, true, resolved.configuration, onComplete)
            else engine.speak(text, resolved.voice, true, onComplete)
            if (started) {
                TtsContentLogger.logSpeech("单次播报", null, text, resolved.voice, voiceType, platform, resolved.configuration.provider)
            }
        } finally {
            if (!started) reminderPlaybackOwner = null
        }
        return started
    }

    /**
     * Only the matching owner can release playback, and finally clears ownership even if cancel
     * throws.
     */
    @Synchronized internal fun cancelReminder(owner: Any) { if (reminderPlaybackOwner != owner) return; try { active.cancel() } finally { reminderPlaybackOwner = null } }

    fun feedStreamChunk(chunk: String) {
        // Empty chunks still reach the engine; only the logging skips them.
        active.feedStreamChunk(chunk)
        if (chunk.isEmpty()) return
        TtsContentLogger.appendStreamChunk(chunk)
    }
    fun endStream() {
        active.endStream()
        TtsContentLogger.finishStream("completed")
    }
    fun isStreamMode(): Boolean = active.isStreamMode()
    /**
     * While a reminder plays, pause and resume return false and stop and cancel do nothing, so
     * ordinary controls cannot cut a reminder short.
     */
    @Synchronized fun pausePlayback(): Boolean = reminderPlaybackOwner == null && active.pausePlayback()
    @Synchronized fun resumePlayback(): Boolean = reminderPlaybackOwner == null && active.resumePlayback()
    @Synchronized fun stop() { if (reminderPlaybackOwner == null) { active.stop(); TtsContentLogger.finishStream("stopped") } }
    @Synchronized fun cancel() { if (reminderPlaybackOwner == null) { active.cancel(); TtsContentLogger.finishStream("cancelled") } }

    private fun publish(engine: TtsEngine) {
        // For example, after a switch to Aliyun, a late idle report from the cancelled iFlytek
        // engine leaves the shared flows unchanged.
        if (active != engine) return
        speaking.value = engine.speakingState.value
        audioPlaying.value = engine.audioPlayingState.value
        paused.value = engine.pausedState.value
    }
}

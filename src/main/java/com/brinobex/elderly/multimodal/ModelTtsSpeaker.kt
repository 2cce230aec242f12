/*
 * Speaks one bubble's text by creating a new MultimodalSession for each playback, connecting it,
 * and sending the synthesis request only once the session reports READY or LISTENING. play closes
 * any earlier session, stores the text as pending and publishes PLAYING at once. After that,
 * replayListener starts synthesis and passes playback states on to the caller. toggle pauses or
 * resumes the same text and falls back to a new play when the session refuses. Every published
 * state goes through publishState, so currentState always matches what playbackStateListener last
 * received.
 */
package com.brinobex.elderly.multimodal

import cn.velravel.common.kt.logE
import cn.velravel.common.kt.logI

/**
 * 气泡文本独立播报：每次播放都单独创建多模态会话，并在会话就绪后提交语音合成请求。
 */
@Deprecated("百炼语音合成已弃用，请使用科大讯飞 TTSManager")
class ModelTtsSpeaker(
    private val sessionFactory: () -> MultimodalSession,
    private val playbackStateListener: (VoicePlaybackState) -> Unit,
) {

    private var session: MultimodalSession? = null
    private var activeText: String? = null
    private var pendingText: String? = null
    private var synthesisStarted = false
    private var currentState: VoicePlaybackState = VoicePlaybackState.IDLE

    private val replayListener = object : MultimodalSessionListener {
        override fun onStateChanged(state: MultimodalConnectionState) {
            requestPendingSpeechIfReady(state)
        }

        override fun onPlaybackStateChanged(state: VoicePlaybackState) {
            // Ignores IDLE reports that arrive before synthesis has been requested, so the PLAYING
            // state that play published is not overwritten while the session is still connecting.
            if (!synthesisStarted && state == VoicePlaybackState.IDLE) return
            // After synthesis has started, IDLE means playback ended, so the session is released
            // before the state is passed on.
            if (state == VoicePlaybackState.IDLE) releaseSession()
            publishState(state)
        }

        override fun onError(message: String) {
            logE(message, LOG_TAG)
            releaseSession()
            publishState(VoicePlaybackState.IDLE)
        }
    }

    fun isActive(): Boolean = session != null

    /**
     * Returns true for non-blank text that differs from activeText, or when nothing is playing;
     * the same text while PLAYING or PAUSED returns false.
     */
    fun requiresFreshPlayback(text: String): Boolean {
        val normalized = text.trim()
        return normalized.isNotEmpty() &&
            (normalized != activeText || currentState == VoicePlaybackState.IDLE)
    }

    fun play(text: String): Boolean {
        val normalized = text.trim()
        if (normalized.isEmpty()) return false

        // Only one session exists at a time. releaseSession sets currentState to IDLE without
        // notifying the listener, and the PLAYING or IDLE published below corrects this.
        releaseSession()
        activeText = normalized
        pendingText = normalized
        // If the factory, setListener or connect throws, the partly built session is released,
        // IDLE is published and false is returned.
        return runCatching {
            val createdSession = sessionFactory()
            session = createdSession
            createdSession.setListener(replayListener)
            createdSession.connect()
            logI("textLength=${normalized.length}, 创建独立回放会话", LOG_TAG)
            publishState(VoicePlaybackState.PLAYING)
            true
        }.getOrElse { error ->
            logE(error.message.orEmpty(), LOG_TAG)
            releaseSession()
            publishState(VoicePlaybackState.IDLE)
            false
        }
    }

    fun toggle(text: String): VoicePlaybackState? {
        val normalized = text.trim()
        if (normalized.isEmpty()) return null
        // Different text always starts a new playback instead of pausing the current one.
        if (normalized != activeText) return if (play(normalized)) VoicePlaybackState.PLAYING else null

        // 同一文本再次触发时暂停或恢复当前会话，会话不可用时重新播放。
        return when (currentState) {
            VoicePlaybackState.PLAYING -> {
                if (session?.pauseSpeechPlayback() == true) {
                    publishState(VoicePlaybackState.PAUSED)
                    VoicePlaybackState.PAUSED
                } else if (play(normalized)) {
                    VoicePlaybackState.PLAYING
                } else {
                    null
                }
            }
            VoicePlaybackState.PAUSED -> {
                if (session?.resumeSpeechPlayback() == true) {
                    publishState(VoicePlaybackState.PLAYING)
                    VoicePlaybackState.PLAYING
                } else if (play(normalized)) {
                    VoicePlaybackState.PLAYING
                } else {
                    null
                }
            }
            VoicePlaybackState.IDLE -> if (play(normalized)) VoicePlaybackState.PLAYING else null
        }
    }

    fun close() {
        releaseSession()
        activeText = null
        publishState(VoicePlaybackState.IDLE)
    }

    /**
     * Synthesis is submitted at most once per session: synthesisStarted blocks repeated READY or
     * LISTENING notifications, and pendingText is cleared before the request is sent.
     */
    private fun requestPendingSpeechIfReady(state: MultimodalConnectionState) {
        if (synthesisStarted) return
        if (state != MultimodalConnectionState.READY && state != MultimodalConnectionState.LISTENING) return

        val text = pendingText ?: return
        val readySession = session ?: return
        synthesisStarted = true
        pendingText = null
        if (readySession.synthesizeSpeech(text)) {
            logI("textLength=${text.length}, 已提交百炼合成请求", LOG_TAG)
            return
        }

        // A rejected request ends this playback, releasing the session and publishing IDLE.
        logE("textLength=${text.length}, 百炼合成请求被拒绝", LOG_TAG)
        releaseSession()
        publishState(VoicePlaybackState.IDLE)
    }

    private fun publishState(state: VoicePlaybackState) {
        currentState = state
        playbackStateListener(state)
    }

    /**
     * Resets every per-session field, including synthesisStarted and pendingText, so the next
     * session starts from scratch; callers publish the resulting state themselves.
     */
    private fun releaseSession() {
        session?.setListener(null)
        session?.close()
        session = null
        pendingText = null
        synthesisStarted = false
        currentState = VoicePlaybackState.IDLE
    }

    private companion object {
        const val LOG_TAG = "气泡独立语音"
    }
}

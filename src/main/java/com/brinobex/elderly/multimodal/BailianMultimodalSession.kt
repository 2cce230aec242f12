/*
 * Runs one voice conversation against a streaming multimodal dialog SDK over WebSocket and turns
 * its states and events into connection state, playback state and a list of conversation messages,
 * all delivered to a listener on the main thread. connect builds the dialog, the recorder and,
 * when no external TTS player is given, a local PCM player. recorderCallback sends microphone
 * audio up, and dialogCallback receives state changes, transcripts, tool calls, synthesized audio
 * and round completions. Speech output goes either through the local player fed with SDK audio or
 * through the external player fed with streamed text. Output round ids are marked obsolete so that
 * late data from an interrupted round is dropped, and text handed to synthesizeSpeech waits in a
 * single pending slot until the old response has ended and the state is READY or LISTENING again.
 */
package com.brinobex.elderly.multimodal

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.SurfaceView

import cn.velravel.common.kt.logI

import com.alibaba.ty.conv.ConvConstants
import com.alibaba.ty.conv.ConvEvent
import com.tongyi.multimodal_dialog.Constant
import com.tongyi.multimodal_dialog.MultiModalDialog
import com.tongyi.multimodal_dialog.data.IDialogCallback
import com.tongyi.multimodal_dialog.data.TYError
import com.tongyi.multimodal_dialog.data.request.MultiModalRequestParam
import com.tongyi.multimodal_dialog.record.IRecorderCallback
import com.tongyi.multimodal_dialog.record.TYAudioRecorder

import java.util.Locale
import java.util.UUID

import org.json.JSONObject

/**
 * With externalTtsPlayer null, the SDK is asked for audio and plays it through PcmAudioPlayer.
 * Otherwise the SDK is asked for text, which the external player speaks at its own sample rate.
 */
internal class BailianMultimodalSession(
    context: Context,
    private val config: MultimodalSessionConfig,
    private val externalTtsPlayer: MultimodalTtsPlayer? = null
) : MultimodalSession {

    /**
     * Protocol strings and the local sample rate are shared by buildRequest, requestTextSynthesis
     * and the logging calls.
     */
    private companion object {
        /**
         * Passed to requestToRespond as the request type when a given text is to be spoken rather
         * than answered.
         */
        const val TTS_REQUEST_TYPE = "transcript"
        /**
         * buildRequest picks exactly one of these two downstream types, depending on whether an
         * external TTS player exists.
         */
        const val DOWNSTREAM_TYPE_AUDIO = "Audio"
        const val DOWNSTREAM_TYPE_TEXT = "Text"
        const val EXTERNAL_TTS_TAG = "第三方语音播报"
        /**
         * Used as the local player's rate and as the downstream rate when there is no external
         * player.
         */
        const val DOWNSTREAM_SAMPLE_RATE = 48000
    }

    /**
     * The application context is kept instead of the caller's context, so the session does not
     * hold on to a shorter-lived one.
     */
    private val appContext = context.applicationContext
    /**
     * Every listener callback and every deferred flag reset is posted here, so the listener is
     * only called on the main thread.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * The monitor of this list also guards the push-to-talk id sets and
     * ignoreUserTranscriptUntilNextSpeech, so message filtering and cancellation see a consistent
     * view.
     */
    private val messages = mutableListOf<ConversationMessage>()
    /**
     * Turns the cumulative text of each event into the part still to be appended to the external
     * player, through takeDelta keyed by round id.
     */
    private val externalTtsText = StreamingTextAccumulator()

    private var listener: MultimodalSessionListener? = null
    private var dialog: MultiModalDialog? = null
    private var recorder: TYAudioRecorder? = null
    private var player: PcmAudioPlayer? = null
    /**
     * Starts from the configured id, or empty when none is configured. It is passed to start and
     * then kept current by notifyDialogId.
     */
    private var currentDialogId = config.dialogId.orEmpty()
    /**
     * Keys of tool calls already handed to the listener, so a call repeated in later events of the
     * same round is delivered only once.
     */
    private val deliveredToolCalls = mutableSetOf<String>()
    /**
     * Rounds whose output, text and completion are ignored. An entry is removed when that round's
     * DATA_OUTPUT_COMPLETED arrives.
     */
    private val obsoleteOutputRounds = mutableSetOf<String>()
    /**
     * Round whose output is currently accepted. Empty means no round is known, and then any
     * completion is treated as current.
     */
    private var activeOutputRoundId = ""

    /**
     * User message ids created during the current push-to-talk hold. A cancel removes exactly
     * these from the list.
     */
    private val activePushToTalkUserMessageIds = mutableSetOf<String>()
    /**
     * Ids whose further transcripts are dropped. An id leaves this set once a finished transcript
     * for it has been dropped.
     */
    private val canceledUserMessageIds = mutableSetOf<String>()
    /**
     * A single slot: a newer request replaces an older one that has not yet been issued.
     */
    private var pendingSynthesisText: String? = null

    /**
     * Once set, connect does nothing and recorder data is no longer sent.
     */
    private var closed = false
    @Volatile
    private var isPushToTalkActive = false
    /**
     * True while the current output speaks text given to synthesizeSpeech instead of a dialog
     * reply. While set, assistant messages and external TTS text are not updated from responding
     * events.
     */
    private var isTextSynthesisRequest = false
    @Volatile
    private var isInterruptingResponse = false
    @Volatile
    private var duplexBargeInPending = false
    @Volatile
    private var acceptsSynthesizedAudio = false
    @Volatile
    private var externalTtsActive = false
    @Volatile
    private var externalPlaybackStarted = false
    @Volatile
    private var ignoreUserTranscriptUntilNextSpeech = false

    override val interactionMode: MultimodalInteractionMode = config.interactionMode
    @Volatile
    override var state: MultimodalConnectionState = MultimodalConnectionState.DISCONNECTED
        private set
    @Volatile
    override var playbackState: VoicePlaybackState = VoicePlaybackState.IDLE
        private set

    /**
     * Replays the current state, playback state and messages to the new listener. The lambda uses
     * the parameter rather than the field, so the replay still goes to this listener if it is
     * replaced before the post runs.
     */
    override fun setListener(listener: MultimodalSessionListener?) {
        this.listener = listener
        if (listener == null) return
        mainHandler.post {
            listener.onStateChanged(state)
            listener.onPlaybackStateChanged(playbackState)
            listener.onMessagesChanged(synchronized(messages) { messages.toList() })
        }
    }

    /**
     * Works only from DISCONNECTED on an open session. A session left in ERROR therefore cannot be
     * reconnected through this method.
     */
    override fun connect() {
        if (closed || state != MultimodalConnectionState.DISCONNECTED) return
        if (!config.isComplete()) {
            reportError("多模态服务认证信息不完整")
            return
        }
        // CONNECTING is set before the dialog exists, so dialogCallback can ignore INVALID reports
        // that arrive during setup.
        updateState(MultimodalConnectionState.CONNECTING)
        logI(
            "本次全双工语音播报引擎：" + if (externalTtsPlayer == null) {
                "阿里百炼"
            } else {
                "第三方TTS"
            },
            EXTERNAL_TTS_TAG
        )

        // The SDK dialog mode must match the upstream mode string that buildRequest sends.
        val mode = when (interactionMode) {
            MultimodalInteractionMode.PUSH_TO_TALK -> Constant.DialogMode.PUSH2TALK
            MultimodalInteractionMode.TAP_TO_TALK -> Constant.DialogMode.TAP2TALK
            MultimodalInteractionMode.DUPLEX -> Constant.DialogMode.DUPLEX
        }

        // Any exception while building or starting the dialog ends in reportError, which leaves
        // the state at ERROR.
        runCatching {
            // 启用 SDK 内部回声消除。
            MultiModalDialog.wsUseInternalAEC = true
            val nextDialog = MultiModalDialog(
                appContext,
                config.url,
                Constant.ChainMode.WEBSOCKET,
                config.workspaceId,
                config.appId,
                mode
            )
            nextDialog.setDialogTimeout(10_000L)
            // Registers the request parameters and dialogCallback. Nothing is sent until start is
            // called below.
            nextDialog.createConversation(buildRequest(), dialogCallback)
            // Assigned before start so that callbacks and the player's reference-data lambda
            // already see the dialog.
            dialog = nextDialog
            recorder = TYAudioRecorder("", appContext, recorderCallback, 7)
            if (externalTtsPlayer == null) {
                // In duplex mode, each PCM chunk the local player has played is sent back to the
                // SDK as reference data, alongside the internal echo cancellation enabled above.
                player = PcmAudioPlayer(
                    sampleRate = DOWNSTREAM_SAMPLE_RATE,
                    onPlaybackData = { data ->
                        if (interactionMode == MultimodalInteractionMode.DUPLEX) {
                            dialog?.sendRefData(data)
                        }
                    }
                )
            }
            // In push-to-talk mode the microphone stays paused until startPushToTalk resumes it.
            if (interactionMode == MultimodalInteractionMode.PUSH_TO_TALK) {
                recorder?.pause()
            }
            // Starts with the API key, the current dialog id (empty for a new dialog) and a fresh
            // task id.
            nextDialog.start(config.apiKey, currentDialogId, newTaskId())
        }.onFailure { throwable ->
            reportError(throwable.message ?: "多模态会话初始化失败")
        }
    }

    /**
     * Because && binds tighter than ||, this returns false in any mode other than push-to-talk, or
     * whenever the state is neither READY nor LISTENING.
     */
    override fun startPushToTalk(): Boolean {
        if (interactionMode != MultimodalInteractionMode.PUSH_TO_TALK ||
            state != MultimodalConnectionState.READY && state != MultimodalConnectionState.LISTENING
        ) {
            return false
        }
        val nextDialog = dialog ?: return false
        return runCatching {
            // Clearing these under the message lock starts a new hold: ids from an earlier hold
            // can no longer be removed by a cancel, and transcripts are accepted again after a
            // previous cancel.
            synchronized(messages) {
                activePushToTalkUserMessageIds.clear()
                ignoreUserTranscriptUntilNextSpeech = false
            }
            // Set before the recorder resumes, so the very first chunk passes the upload check in
            // recorderCallback.
            isPushToTalkActive = true
            recorder?.resume()
            nextDialog.startSpeech()
            true
        }.getOrElse { throwable ->
            // 启动失败时停止上送麦克风数据。
            isPushToTalkActive = false
            recorder?.pause()
            reportError(throwable.message ?: "开始录音失败")
            false
        }
    }

    override fun stopPushToTalk(): Boolean {
        return finishPushToTalk(cancel = false)
    }

    override fun cancelPushToTalk(): Boolean {
        return finishPushToTalk(cancel = true)
    }

    /**
     * Returns true when the text is accepted, not when it has been spoken. Example: in RESPONDING
     * the old reply is interrupted and the text waits. In READY with playback still PLAYING or
     * PAUSED, the old response is ended first. In READY with playback IDLE, synthesis is requested
     * at once. In any other state the call returns false.
     */
    override fun synthesizeSpeech(text: String): Boolean {
        val utterance = text.trim()
        val currentDialog = dialog ?: return false
        if (utterance.isEmpty()) return false
        // While an interrupt is in flight only the pending slot changes, so the latest text wins.
        // Local audio is dropped and PLAYING is shown for the speech that follows.
        if (isInterruptingResponse) {
            pendingSynthesisText = utterance
            player?.reset()
            updatePlaybackState(VoicePlaybackState.PLAYING)
            return true
        }
        return when (state) {
            MultimodalConnectionState.READY,
            MultimodalConnectionState.LISTENING -> when {
                // A text synthesis is running without SDK audio, as with the external player, so
                // it has to be interrupted before a new one starts.
                isTextSynthesisRequest && !acceptsSynthesizedAudio ->
                    queueSynthesisAfterInterrupt(currentDialog, utterance)
                playbackState != VoicePlaybackState.IDLE ->
                    queueSynthesisAfterPlaybackEnded(currentDialog, utterance)
                else -> requestTextSynthesis(utterance)
            }
            // A dialog reply is in progress, so it is interrupted first and the text is issued
            // after onInterruptResult.
            MultimodalConnectionState.THINKING,
            MultimodalConnectionState.RESPONDING -> queueSynthesisAfterInterrupt(currentDialog, utterance)
            else -> false
        }
    }

    override fun pauseSpeechPlayback(): Boolean {
        if (playbackState != VoicePlaybackState.PLAYING) return false
        // Elvis binds tighter than ==, so the external player's result is used whenever that
        // player exists. Otherwise the local player's result is used, and a missing player counts
        // as false.
        val paused = externalTtsPlayer?.pause() ?: player?.pause() == true
        if (paused) updatePlaybackState(VoicePlaybackState.PAUSED)
        return paused
    }

    override fun resumeSpeechPlayback(): Boolean {
        if (playbackState != VoicePlaybackState.PAUSED) return false
        // Mirrors pauseSpeechPlayback: the result comes from the external player if present,
        // otherwise from the local player, and null counts as false.
        val resumed = externalTtsPlayer?.resume() ?: player?.resume() == true
        if (resumed) updatePlaybackState(VoicePlaybackState.PLAYING)
        return resumed
    }

    /**
     * Returns false when there is nothing to stop. Otherwise it marks the current round obsolete,
     * drops local and external audio and goes IDLE. It then interrupts an active task, or sends
     * ResponseEnded when there is none. If an interrupt is already in flight, nothing more is
     * sent.
     */
    override fun stopSpeechPlayback(): Boolean {
        val currentDialog = dialog ?: return false
        // An interrupt already in flight counts as an active task, so a second interrupt or a
        // stray ResponseEnded is not sent.
        val hasActiveTask = state == MultimodalConnectionState.THINKING ||
            state == MultimodalConnectionState.RESPONDING ||
            isInterruptingResponse
        if (
            playbackState == VoicePlaybackState.IDLE &&
            !isTextSynthesisRequest &&
            pendingSynthesisText == null &&
            !hasActiveTask
        ) {
            return false
        }
        return runCatching {
            pendingSynthesisText = null
            isTextSynthesisRequest = false
            activeOutputRoundId.takeIf { it.isNotBlank() }?.let { obsoleteOutputRounds.add(it) }
            activeOutputRoundId = ""
            acceptsSynthesizedAudio = false
            stopExternalTts()
            player?.reset()
            updatePlaybackState(VoicePlaybackState.IDLE)
            when {
                !isInterruptingResponse && hasActiveTask -> {
                    isInterruptingResponse = true
                    currentDialog.interrupt()
                }
                !hasActiveTask -> currentDialog.sendResponseEnded()
            }
            logI("当前语音播报已停止并清空", "语音抢占")
            true
        }.getOrElse {
            pendingSynthesisText = null
            isTextSynthesisRequest = false
            acceptsSynthesizedAudio = false
            player?.reset()
            updatePlaybackState(VoicePlaybackState.IDLE)
            false
        }
    }

    /**
     * Only valid in push-to-talk mode with a dialog. A stop keeps this hold's messages and only
     * forgets their ids, while a cancel removes them. Any SDK failure goes through reportError and
     * so puts the session into ERROR.
     */
    private fun finishPushToTalk(cancel: Boolean): Boolean {
        if (interactionMode != MultimodalInteractionMode.PUSH_TO_TALK || dialog == null) return false
        return runCatching {
            if (cancel) {
                // 取消时先丢弃本次录音产生的识别草稿。
                discardActivePushToTalkUserMessages()
                recorder?.pause()
                dialog?.cancelSpeech()
            } else {
                // The active flag is cleared together with the ids under the lock, so later
                // transcripts of this turn are neither recorded as belonging to the hold nor
                // removed by a later cancel.
                synchronized(messages) {
                    activePushToTalkUserMessageIds.clear()
                    isPushToTalkActive = false
                }
                recorder?.pause()
                dialog?.stopSpeech()
            }
        }.map { true }
            .getOrElse { throwable ->
                reportError(throwable.message ?: if (cancel) "取消录音失败" else "发送录音失败")
                false
            }
    }

    /**
     * Runs once. The microphone is stopped first so no audio is sent during teardown, then the
     * players and the dialog are released, the flags are reset and DISCONNECTED is posted.
     */
    override fun close() {
        if (closed) return
        closed = true
        isPushToTalkActive = false
        synchronized(messages) {
            activePushToTalkUserMessageIds.clear()
            canceledUserMessageIds.clear()
            ignoreUserTranscriptUntilNextSpeech = false
        }
        // Recorder shutdown errors are swallowed so the rest of the teardown still runs. Dialog
        // destruction at the end is wrapped the same way.
        runCatching {
            recorder?.pause()
            recorder?.release()
        }
        recorder = null
        player?.release()
        player = null
        externalTtsPlayer?.release()
        externalTtsText.clear()
        externalTtsActive = false
        externalPlaybackStarted = false
        runCatching { dialog?.destroy() }
        dialog = null
        pendingSynthesisText = null
        isTextSynthesisRequest = false
        isInterruptingResponse = false
        acceptsSynthesizedAudio = false
        updatePlaybackState(VoicePlaybackState.IDLE)
        updateState(MultimodalConnectionState.DISCONNECTED)
        listener = null
    }

    /**
     * The upstream is audio-only PCM in the mode matching interactionMode. The downstream carries
     * either SDK audio or text for the external player, and asks for both transcript and dialog
     * intermediate text, which drive the user and assistant messages.
     */
    private fun buildRequest(): MultiModalRequestParam {
        val upstreamMode = when (interactionMode) {
            MultimodalInteractionMode.PUSH_TO_TALK -> "push2talk"
            MultimodalInteractionMode.TAP_TO_TALK -> "tap2talk"
            MultimodalInteractionMode.DUPLEX -> "duplex"
        }
        val upStream = MultiModalRequestParam.UpStream.builder()
            .type("AudioOnly")
            .mode(upstreamMode)
            .audioFormat("pcm")
            .build()
        val downStream = MultiModalRequestParam.DownStream.builder()
            .voice(config.ttsVoice.voiceName)
            .sampleRate(externalTtsPlayer?.sampleRate ?: DOWNSTREAM_SAMPLE_RATE)
            .type(if (externalTtsPlayer == null) DOWNSTREAM_TYPE_AUDIO else DOWNSTREAM_TYPE_TEXT)
            .audioFormat("pcm")
            .intermediateText("transcript,dialog")
            .build()
        val clientInfo = MultiModalRequestParam.ClientInfo.builder()
            .userId(config.userId.take(36))
            .device(
                MultiModalRequestParam.ClientInfo.Device.builder()
                    .uuid(config.deviceId.take(40))
                    .build()
            )
            .build()
        return MultiModalRequestParam.builder()
            .upStream(upStream)
            .downStream(downStream)
            .clientInfo(clientInfo)
            .build()
    }

    /**
     * Only in duplex mode, and only while a reply is responding, playing or still accepting audio.
     * It mutes locally and marks the round obsolete without calling interrupt. The recorder keeps
     * running, and duplexBargeInPending makes the obsolete round's completion send ResponseEnded.
     */
    private fun stopPlaybackForDuplexBargeIn() {
        if (interactionMode != MultimodalInteractionMode.DUPLEX) return
        val shouldStop = state == MultimodalConnectionState.RESPONDING ||
            playbackState != VoicePlaybackState.IDLE ||
            acceptsSynthesizedAudio
        if (!shouldStop) return
        // 将当前输出轮标记为旧轮，忽略其后续数据。
        activeOutputRoundId.takeIf { it.isNotBlank() }?.let { obsoleteOutputRounds.add(it) }
        activeOutputRoundId = ""
        acceptsSynthesizedAudio = false
        duplexBargeInPending = true
        stopExternalTts()
        player?.reset()
        updatePlaybackState(VoicePlaybackState.IDLE)
        logI("检测到用户插话，已静音并等待SDK确认打断，录音保持开启", "全双工打断")
    }

    /**
     * Only writes a log line in duplex mode. A response that is not JSON with payload.output is
     * skipped silently.
     */
    private fun logDuplexTranscript(event: ConvEvent) {
        if (interactionMode != MultimodalInteractionMode.DUPLEX) return
        val output = runCatching {
            JSONObject(event.response)
                .getJSONObject("payload")
                .getJSONObject("output")
        }.getOrNull() ?: return
        val recognizedText = output.optString("text").trim()
        logI(
            "插话识别：round=${event.roundId}，finished=${output.optBoolean("finished", false)}，" +
                "text=$recognizedText",
            "全双工打断"
        )
    }

    /**
     * Streams assistant text to the external player, preferring the spoken field over text (the
     * reverse of updateMessage). The player is started on the first non-empty delta. If it fails
     * to start, the round stays text-only and IDLE, and because externalTtsActive stays false, the
     * next delta tries to start it again.
     */
    private fun appendExternalTtsText(event: ConvEvent) {
        val ttsPlayer = externalTtsPlayer ?: return
        if (event.roundId in obsoleteOutputRounds || isInterruptingResponse) return
        val output = runCatching {
            JSONObject(event.response)
                .getJSONObject("payload")
                .getJSONObject("output")
        }.getOrNull() ?: return
        val cumulativeText = output.optString("spoken").ifBlank {
            output.optString("text")
        }
        val delta = externalTtsText.takeDelta(event.roundId, cumulativeText)
        if (delta.isEmpty()) return

        if (!externalTtsActive) {
            externalTtsActive = ttsPlayer.start(externalTtsListener)
            if (!externalTtsActive) {
                logI("第三方语音合成启动失败，本轮仅展示文本", EXTERNAL_TTS_TAG)
                updatePlaybackState(VoicePlaybackState.IDLE)
                return
            }
        }
        ttsPlayer.appendText(delta)
    }

    /**
     * No-op unless external playback was started or marked active. Otherwise it stops the player
     * and clears the accumulated text of every round.
     */
    private fun stopExternalTts() {
        if (!externalTtsActive && !externalPlaybackStarted) return
        externalTtsActive = false
        externalPlaybackStarted = false
        externalTtsPlayer?.stop()
        externalTtsText.clear()
    }

    /**
     * The inline runCatching lets each return leave the whole function. It acts only on an output
     * event of SdkStatus, then reads payload.state. Example: dialog_state "Responding" together
     * with vad.voice_status "VoiceStarted" triggers the barge-in mute.
     */
    private fun handleSdkStatusForDuplexBargeIn(rawResponse: String) {
        if (interactionMode != MultimodalInteractionMode.DUPLEX) return
        val status = runCatching {
            val payload = JSONObject(rawResponse).optJSONObject("payload") ?: return
            val output = payload.optJSONObject("output") ?: return
            if (output.optString("event") != "SdkStatus") return
            payload.optJSONObject("state")
        }.getOrNull() ?: return
        val isResponding = status.optString("dialog_state") == "Responding"
        val voiceStarted = status.optJSONObject("vad")
            ?.optString("voice_status") == "VoiceStarted"
        if (isResponding && voiceStarted) {
            stopPlaybackForDuplexBargeIn()
        }
    }

    /**
     * The message id is the round id (or the dialog id when the round id is blank) plus the
     * lowercase role. For example, round "r1" and role USER give "r1-user". Each round therefore
     * holds at most one message per role, replaced in place by the latest cumulative text, while
     * createdAtMillis and the audio duration come from the first version.
     */
    private fun updateMessage(event: ConvEvent, role: ConversationRole) {
        val output = runCatching {
            JSONObject(event.response)
                .getJSONObject("payload")
                .getJSONObject("output")
        }.getOrNull() ?: return
        val text = output.optString("text").ifBlank { output.optString("spoken") }.trim()
        if (text.isEmpty()) return

        val finished = output.optBoolean("finished", false)
        val roleName = role.name.lowercase(Locale.ROOT)
        val messageId = "${event.roundId.ifBlank { event.dialogId }}-$roleName"
        val existing = synchronized(messages) { messages.firstOrNull { it.id == messageId } }
        val updated = ConversationMessage(
            id = messageId,
            role = role,
            text = text,
            isFinal = finished,
            audioDurationSeconds = existing?.audioDurationSeconds,
            createdAtMillis = existing?.createdAtMillis ?: System.currentTimeMillis()
        )
        synchronized(messages) {
            if (
                role == ConversationRole.USER &&
                interactionMode == MultimodalInteractionMode.PUSH_TO_TALK
            ) {
                // A dropped id is remembered as canceled until its finished transcript arrives,
                // which is then dropped too and clears the mark. The ignore flag still drops
                // everything until the next startPushToTalk.
                if (ignoreUserTranscriptUntilNextSpeech || messageId in canceledUserMessageIds) {
                    canceledUserMessageIds.add(messageId)
                    // 收到终态结果后清除取消标记。
                    if (finished) canceledUserMessageIds.remove(messageId)
                    return
                }
                if (isPushToTalkActive) {
                    // 记录本次按住说话产生的用户消息，取消时据此清理。
                    activePushToTalkUserMessageIds.add(messageId)
                }
            }
            val index = messages.indexOfFirst { it.id == messageId }
            if (index >= 0) {
                messages[index] = updated
            } else {
                messages.add(updated)
            }
            // The snapshot is taken while the lock is held, so the listener receives a copy that
            // later edits do not change.
            notifyMessages(messages.toList())
        }
    }

    // 丢弃本次按住说话产生的用户消息，并忽略其后续识别结果。
    private fun discardActivePushToTalkUserMessages() {
        // The ids are copied before the set is cleared because the removal callback runs later on
        // the main thread. Listeners are notified only when a message was actually removed.
        synchronized(messages) {
            val discardedMessageIds = activePushToTalkUserMessageIds.toSet()
            canceledUserMessageIds.addAll(discardedMessageIds)
            val changed = messages.removeAll { it.id in activePushToTalkUserMessageIds }
            activePushToTalkUserMessageIds.clear()
            ignoreUserTranscriptUntilNextSpeech = true
            isPushToTalkActive = false
            if (changed) {
                mainHandler.post { listener?.onMessagesRemoved(discardedMessageIds) }
                notifyMessages(messages.toList())
            }
        }
    }

    /**
     * Tool calls without their own round id use the event's round. The key joins round, name and
     * raw arguments with NUL characters, so identical calls repeated in a round's later events are
     * delivered once. All new calls of an event are posted together.
     */
    private fun dispatchToolCalls(event: ConvEvent) {
        val parsed = BailianResponseParser.parseToolCalls(event.response)
        val uniqueCalls = parsed.mapNotNull { call ->
            val roundId = call.roundId.ifBlank { event.roundId }
            val key = "$roundId\u0000${call.name}\u0000${call.rawArguments}"
            if (synchronized(deliveredToolCalls) { deliveredToolCalls.add(key) }) {
                call
            } else {
                null
            }
        }
        if (uniqueCalls.isEmpty()) return
        mainHandler.post { listener?.onToolCalls(uniqueCalls) }
    }

    /**
     * With an external player, the whole text is appended and finished in one go and no SDK
     * request is made. If the player fails to start, this returns false. Otherwise SDK audio is
     * accepted only after requestToRespond returns without throwing, and a failure resets to IDLE.
     */
    private fun requestTextSynthesis(text: String): Boolean {
        val currentDialog = dialog ?: return false
        externalTtsPlayer?.let { ttsPlayer ->
            isTextSynthesisRequest = true
            externalTtsActive = ttsPlayer.start(externalTtsListener)
            if (!externalTtsActive) {
                isTextSynthesisRequest = false
                return false
            }
            ttsPlayer.appendText(text)
            ttsPlayer.finishText()
            return true
        }
        return runCatching {
            isTextSynthesisRequest = true
            acceptsSynthesizedAudio = false
            currentDialog.requestToRespond(TTS_REQUEST_TYPE, text, JSONObject())
            acceptsSynthesizedAudio = true
            logI("开始合成新气泡，textLength=${text.length}", "气泡语音切换")
            updatePlaybackState(VoicePlaybackState.PLAYING)
            true
        }.getOrElse {
            isTextSynthesisRequest = false
            acceptsSynthesizedAudio = false
            updatePlaybackState(VoicePlaybackState.IDLE)
            false
        }
    }

    /**
     * Used when the dialog is idle but old audio is still playing or paused. It drops local audio
     * and sends ResponseEnded. The pending text is issued from a main-thread post, and until then
     * isInterruptingResponse keeps newer calls to only replacing the slot. Unlike the interrupt
     * path, no round is marked obsolete.
     */
    private fun queueSynthesisAfterPlaybackEnded(
        currentDialog: MultiModalDialog,
        text: String
    ): Boolean {
        return runCatching {
            pendingSynthesisText = text
            acceptsSynthesizedAudio = false
            stopExternalTts()
            player?.reset()
            isInterruptingResponse = true
            updatePlaybackState(VoicePlaybackState.PLAYING)
            logI("旧气泡本地音频已清空，结束旧响应", "气泡语音切换")
            currentDialog.sendResponseEnded()
            mainHandler.post {
                isInterruptingResponse = false
                requestPendingSynthesisIfReady()
            }
            true
        }.getOrElse {
            isInterruptingResponse = false
            pendingSynthesisText = null
            updatePlaybackState(VoicePlaybackState.IDLE)
            false
        }
    }

    /**
     * Marks the current round obsolete so its remaining text and audio are ignored, then
     * interrupts. The pending text is issued only by onInterruptResult on success, and dropped on
     * failure.
     */
    private fun queueSynthesisAfterInterrupt(
        currentDialog: MultiModalDialog,
        text: String
    ): Boolean {
        return runCatching {
            pendingSynthesisText = text
            activeOutputRoundId.takeIf { it.isNotBlank() }?.let { obsoleteOutputRounds.add(it) }
            activeOutputRoundId = ""
            acceptsSynthesizedAudio = false
            stopExternalTts()
            player?.reset()
            isInterruptingResponse = true
            updatePlaybackState(VoicePlaybackState.PLAYING)
            logI("正在打断旧气泡响应，等待播放新气泡", "气泡语音切换")
            // 打断当前响应，确认后再合成待播报文本。
            currentDialog.interrupt()
            true
        }.getOrElse {
            isInterruptingResponse = false
            pendingSynthesisText = null
            updatePlaybackState(VoicePlaybackState.IDLE)
            false
        }
    }

    /**
     * Because && binds tighter than ||, this waits while an interrupt is in flight or the state is
     * neither READY nor LISTENING. The slot is emptied before the request, so each text is issued
     * at most once.
     */
    private fun requestPendingSynthesisIfReady() {
        if (
            isInterruptingResponse ||
            state != MultimodalConnectionState.READY &&
            state != MultimodalConnectionState.LISTENING
        ) return
        val pendingText = pendingSynthesisText ?: return
        pendingSynthesisText = null
        requestTextSynthesis(pendingText)
    }

    /**
     * Only the most recent assistant message is finalized. Example: with [u1, a1 draft, u2], a1
     * becomes final, and an already final a1 triggers no notification.
     */
    private fun completeCurrentAssistantMessage() {
        synchronized(messages) {
            // 定位最新的助手消息。
            val index = messages.indexOfLast { it.role == ConversationRole.ASSISTANT }
            if (index < 0) return
            val draft = messages[index]
            if (draft.isFinal) return
            messages[index] = draft.copy(isFinal = true)
            notifyMessages(messages.toList())
        }
    }

    private fun notifyMessages(snapshot: List<ConversationMessage>) {
        mainHandler.post { listener?.onMessagesChanged(snapshot) }
    }

    /**
     * Blank ids and repeats of the current id are ignored, so the listener hears each change once.
     */
    private fun notifyDialogId(dialogId: String) {
        if (dialogId.isBlank() || dialogId == currentDialogId) return
        currentDialogId = dialogId
        mainHandler.post { listener?.onDialogIdChanged(dialogId) }
    }

    /**
     * Unlike updatePlaybackState, this posts even when the state is unchanged.
     */
    private fun updateState(newState: MultimodalConnectionState) {
        state = newState
        mainHandler.post { listener?.onStateChanged(newState) }
    }

    /**
     * Repeated values are not posted, so listeners see only real playback transitions.
     */
    private fun updatePlaybackState(newState: VoicePlaybackState) {
        if (playbackState == newState) return
        playbackState = newState
        mainHandler.post { listener?.onPlaybackStateChanged(newState) }
    }

    /**
     * Drops all synthesis, interrupt and barge-in bookkeeping, silences the external player and
     * stops microphone upload before moving to ERROR and posting the message.
     */
    private fun reportError(message: String) {
        pendingSynthesisText = null
        isTextSynthesisRequest = false
        isInterruptingResponse = false
        duplexBargeInPending = false
        acceptsSynthesizedAudio = false
        stopExternalTts()
        isPushToTalkActive = false
        synchronized(messages) {
            activePushToTalkUserMessageIds.clear()
        }
        recorder?.pause()
        updateState(MultimodalConnectionState.ERROR)
        mainHandler.post { listener?.onError(message) }
    }

    /**
     * A random UUID with its hyphens removed, which leaves 32 hexadecimal characters.
     */
    private fun newTaskId(): String = UUID.randomUUID().toString().replace("-", "")

    private val recorderCallback = object : IRecorderCallback {
        override fun onRecorderStart() = Unit

        override fun onRecorderStop() = Unit

        override fun onRecordStateChanged(state: TYAudioRecorder.RecordState) = Unit

        // Audio is sent only while the session is open, and in push-to-talk mode only during a
        // hold. Only the first len bytes are copied, capped at the array size so the chunk is
        // never padded with zeros.
        override fun onRecorderData(data: ByteArray, len: Int, firstPack: Boolean): Int {
            // 按住说话模式下仅在按住期间上送麦克风数据。
            val canUploadMicrophone =
                interactionMode != MultimodalInteractionMode.PUSH_TO_TALK || isPushToTalkActive
            if (!closed && canUploadMicrophone && len > 0) {
                dialog?.sendAudioData(data.copyOf(len.coerceAtMost(data.size)))
            }
            return 0
        }
    }

    /**
     * Receives events from the external TTS player. Each handler does nothing unless that playback
     * is marked active.
     */
    private val externalTtsListener = object : MultimodalTtsPlayer.Listener {
        // ResponseStarted is sent to the dialog on the first start of each external playback, not
        // when output starts.
        override fun onPlaybackStarted() {
            if (!externalTtsActive || closed) return
            if (!externalPlaybackStarted) {
                externalPlaybackStarted = true
                dialog?.sendResponseStarted()
            }
            updatePlaybackState(VoicePlaybackState.PLAYING)
        }

        override fun onPcmPlayed(data: ByteArray) {
            if (externalTtsActive && !closed && interactionMode == MultimodalInteractionMode.DUPLEX) {
                dialog?.sendRefData(data)
            }
        }

        // Ends the response for both dialog replies and direct text synthesis, then returns to
        // IDLE.
        override fun onPlaybackCompleted() {
            if (!externalTtsActive) return
            externalTtsActive = false
            externalPlaybackStarted = false
            isTextSynthesisRequest = false
            dialog?.sendResponseEnded()
            updatePlaybackState(VoicePlaybackState.IDLE)
        }
    }

    private val dialogCallback = object : IDialogCallback {
        // Maps SDK dialog states onto connection states.
        override fun onConvStateChangedCallback(sdkState: ConvConstants.DialogState) {
            // 连接中忽略 SDK 上报的 INVALID 状态。
            if (sdkState == ConvConstants.DialogState.DIALOG_INVALID &&
                this@BailianMultimodalSession.state == MultimodalConnectionState.CONNECTING
            ) {
                return
            }
            val newState = when (sdkState) {
                ConvConstants.DialogState.DIALOG_IDLE -> MultimodalConnectionState.READY
                ConvConstants.DialogState.DIALOG_LISTENING -> MultimodalConnectionState.LISTENING
                ConvConstants.DialogState.DIALOG_THINKING -> MultimodalConnectionState.THINKING
                ConvConstants.DialogState.DIALOG_RESPONDING -> MultimodalConnectionState.RESPONDING
                ConvConstants.DialogState.DIALOG_INVALID -> MultimodalConnectionState.ERROR
            }
            // Entering LISTENING resumes the microphone, except in push-to-talk mode outside a
            // hold. The state is updated before requestPendingSynthesisIfReady, because that
            // method reads it.
            if (sdkState == ConvConstants.DialogState.DIALOG_LISTENING &&
                (
                    interactionMode != MultimodalInteractionMode.PUSH_TO_TALK ||
                        isPushToTalkActive
                    )
            ) {
                recorder?.resume()
            }
            updateState(newState)
            requestPendingSynthesisIfReady()
        }

        override fun onConvEventCallback(convEvent: ConvEvent?) {
            val event = convEvent ?: return
            // Every event may carry a new dialog id, so it is checked before dispatch.
            notifyDialogId(event.dialogId)

            when (event.eventType) {
                // Push-to-talk waits in READY with the microphone paused, while the other modes
                // listen right away.
                ConvConstants.ConvEventType.EVENT_CONVERSATION_STARTED -> {
                    if (interactionMode == MultimodalInteractionMode.PUSH_TO_TALK) {
                        recorder?.pause()
                        updateState(MultimodalConnectionState.READY)
                    } else {
                        recorder?.resume()
                        updateState(MultimodalConnectionState.LISTENING)
                    }
                }
                // User speech takes priority: a possible barge-in is handled first, then any text
                // synthesis mode and pending text are dropped before the user message is updated.
                ConvConstants.ConvEventType.EVENT_HUMAN_SPEAKING_DETAIL -> {
                    stopPlaybackForDuplexBargeIn()
                    logDuplexTranscript(event)
                    isTextSynthesisRequest = false
                    pendingSynthesisText = null
                    updateMessage(event, ConversationRole.USER)
                }
                ConvConstants.ConvEventType.EVENT_OTHER_MESSAGE -> {
                    // Other messages may carry SdkStatus, which is the second way a duplex
                    // barge-in is detected.
                    handleSdkStatusForDuplexBargeIn(event.response)
                }
                ConvConstants.ConvEventType.EVENT_DATA_OUTPUT_STARTED -> {
                    // Output that starts during an interrupt belongs to the old response, so its
                    // round is marked obsolete right away.
                    if (isInterruptingResponse) {
                        event.roundId.takeIf { it.isNotBlank() }?.let {
                            obsoleteOutputRounds.add(it)
                        }
                        return
                    }
                    if (event.roundId in obsoleteOutputRounds) return
                    // 记录当前输出轮。
                    if (event.roundId.isNotBlank()) activeOutputRoundId = event.roundId
                    // 仅在使用百炼原生音频时接收合成音频。
                    acceptsSynthesizedAudio = externalTtsPlayer == null
                    if (externalTtsPlayer == null) {
                        // 第三方 TTS 在本地播放开始时发送；百炼原生音频在此直接上报。
                        dialog?.sendResponseStarted()
                    }
                }
                // A round adopts the active slot unless it is obsolete. Tool calls are dispatched
                // even during text synthesis, but messages and external TTS text are not.
                ConvConstants.ConvEventType.EVENT_RESPONDING_DETAIL -> {
                    if (event.roundId !in obsoleteOutputRounds && event.roundId.isNotBlank()) {
                        activeOutputRoundId = event.roundId
                    }
                    if (event.roundId in obsoleteOutputRounds) return
                    dispatchToolCalls(event)
                    if (!isTextSynthesisRequest) {
                        updateMessage(event, ConversationRole.ASSISTANT)
                        appendExternalTtsText(event)
                    }
                }
                ConvConstants.ConvEventType.EVENT_DATA_OUTPUT_COMPLETED -> {
                    // Completing an obsolete round consumes its mark. If a barge-in mute is
                    // pending, ResponseEnded closes the muted response here.
                    if (obsoleteOutputRounds.remove(event.roundId)) {
                        if (duplexBargeInPending) {
                            duplexBargeInPending = false
                            dialog?.sendResponseEnded()
                        }
                        return
                    }
                    // Example: with "r2" active, a completion for "r1" is ignored. A blank round
                    // id on either side is treated as current.
                    val ignoredObsoleteCompletion = event.roundId.isNotBlank() &&
                        activeOutputRoundId.isNotBlank() &&
                        event.roundId != activeOutputRoundId
                    if (ignoredObsoleteCompletion) return

                    activeOutputRoundId = ""
                    if (!isTextSynthesisRequest) completeCurrentAssistantMessage()
                    isTextSynthesisRequest = false
                    // With the external player, only this round's accumulated text is cleared. The
                    // response then ends now if the player never started, or after the player
                    // reports completion.
                    externalTtsPlayer?.let { ttsPlayer ->
                        externalTtsText.clear(event.roundId)
                        if (!externalTtsActive) {
                            // 外部合成未启动时直接结束本轮响应。
                            dialog?.sendResponseEnded()
                            updatePlaybackState(VoicePlaybackState.IDLE)
                        } else {
                            // 剩余音频播完后，播放完成回调会发送 ResponseEnded。
                            ttsPlayer.finishText()
                        }
                        return
                    }
                    // 本地音频播完后再结束本轮响应。
                    player?.afterDrained {
                        dialog?.sendResponseEnded()
                        updatePlaybackState(VoicePlaybackState.IDLE)
                    }
                }
                else -> Unit
            }
        }

        override fun onSynthesizedSpeech(bytes: ByteArray) {
            if (acceptsSynthesizedAudio) {
                // 暂停中不改变播放状态，音频仍入队。
                if (player?.isPaused != true) updatePlaybackState(VoicePlaybackState.PLAYING)
                player?.enqueue(bytes)
            }
        }

        override fun onSpeechTimeout(timeout: Long) = Unit

        override fun onReadyToSpeech(dialogId: String) {
            notifyDialogId(dialogId)
        }

        // Moves to READY only from CONNECTING, so a LISTENING state already set by the
        // conversation-started event is kept.
        override fun onStartResult(success: Boolean, error: TYError?) {
            if (success) {
                if (state == MultimodalConnectionState.CONNECTING) {
                    updateState(MultimodalConnectionState.READY)
                }
            } else {
                reportError(error?.message ?: "多模态服务连接失败")
            }
        }

        // On success any remaining audio is dropped and ResponseEnded is sent, and the pending
        // text is issued from a main-thread post. On failure the pending text is discarded and
        // playback goes IDLE, while the connection state is left unchanged.
        override fun onInterruptResult(success: Boolean, error: TYError?) {
            logI(
                "SDK打断回调：success=$success，message=${error?.message ?: ""}",
                "全双工打断"
            )
            if (success) {
                // 打断成功后清空本地残留音频。
                stopExternalTts()
                player?.reset()
                updatePlaybackState(VoicePlaybackState.IDLE)
                duplexBargeInPending = false
                logI("旧气泡响应打断完成，等待结束响应后播放新气泡", "气泡语音切换")
                // 通知服务端旧响应已结束，随后处理待合成文本。
                dialog?.sendResponseEnded()
                mainHandler.post {
                    isInterruptingResponse = false
                    requestPendingSynthesisIfReady()
                }
                return
            }
            duplexBargeInPending = false
            isInterruptingResponse = false
            pendingSynthesisText = null
            updatePlaybackState(VoicePlaybackState.IDLE)
        }

        // Every SDK error goes through reportError, which stops microphone upload and sets ERROR.
        // A blank message is replaced by a generic one.
        override fun onErrorReceived(errorInfo: TYError) {
            reportError(errorInfo.message.orEmpty().ifBlank { "多模态服务发生错误" })
        }

        // The render view, playback audio, keyword, sound level and debug callbacks are accepted
        // and ignored by this session.
        override fun onGotRenderView(renderView: SurfaceView) = Unit

        override fun onPlaybackAudioData(bytes: ByteArray) = Unit

        override fun onKeyWordSpotted(word: String, type: Constant.KeyWordsType) = Unit

        override fun onConvSoundLevelCallback(level: Float, type: Constant.TYVolumeSourceType) = Unit

        override fun onDebugInfoTrack(
            level: Int,
            type: Constant.TYDebugInfoType,
            debugInfo: String
        ) = Unit
    }
}

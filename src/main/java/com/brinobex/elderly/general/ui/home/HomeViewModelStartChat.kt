/*
 * Runs one streaming text chat turn for HomeViewModel, from publishing the user message through to
 * resolving the assistant reply. It opens a TTS stream, feeds it the token events from
 * collectChatWithRetry (handleChatStreamEvent applies each event), and on the done event picks the
 * final text and decides whether the model intent runs now or waits for playback. A ReplyIntentExecutionGate is stored in normalIntentGate
 * and shared with the TTS callbacks and the finally block; each of them clears the field only
 * while it still holds this turn's gate. Reminder action ids are tracked per turn so that each one
 * is synced once.
 */
package com.brinobex.elderly.general.ui.home

import android.os.SystemClock

import cn.velravel.common.kt.logE
import cn.velravel.common.kt.logI

import com.brinobex.elderly.general.R
import com.brinobex.elderly.general.api.ElderlyChatDoneData
import com.brinobex.elderly.general.api.ElderlyChatServiceException
import com.brinobex.elderly.general.api.ElderlyChatStreamEvent
import com.brinobex.elderly.general.api.IntentData
import com.brinobex.elderly.general.app.UmengEvents
import com.brinobex.elderly.general.intent.ModelSchemeDispatcher
import com.brinobex.elderly.general.intent.hasReminderIntent
import com.brinobex.elderly.general.intent.reminderActionIds
import com.brinobex.elderly.general.intent.ReplyIntentExecutionGate
import com.brinobex.elderly.general.reminder.ReminderManager
import com.brinobex.elderly.general.app.DigitalRoleStore
import com.brinobex.elderly.general.voice.AvatarVoiceResolver
import com.brinobex.elderly.general.voice.TTSManager
import com.brinobex.elderly.multimodal.ConversationMessage
import com.brinobex.elderly.multimodal.ConversationRole
import com.brinobex.elderly.multimodal.MultimodalConnectionState
import com.brinobex.elderly.multimodal.VoicePlaybackState

import java.io.IOException
import java.net.SocketTimeoutException
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicLong

import kotlin.coroutines.coroutineContext
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.job

// 一轮文本对话：
// - 发布用户消息，进入 THINKING 状态
// - 开启 TTS 流式播报，并通过 collectChatWithRetry 接收流式回复
// - done 后回填 assistant 文本、同步提醒 actionId，按条件执行模型意图
// - 失败时：Umeng 错误分类 / 兜底文案 / TTS 朗读
// - 仍是当前 responseJob 时统一收尾
internal suspend fun HomeViewModel.runStartChat(
    isAutoUserQuestion: Boolean,
    text: String,
    fromRecording: Boolean,
    requestVoice: String?,
    requestVoiceType: Int?,
    requestVoicePlatform: Int?,
    requestSceneId: String?,
) {
    // Captured so the cancel and finally paths can check whether responseJob still points at this
    // turn; if a newer turn has replaced it, TTS and the shared state are left to that turn.
    val currentJob = coroutineContext.job
    val userMessageId = (if (isAutoUserQuestion) "auto-user-question-" else "") + UUID.randomUUID()
    val userMessage = ConversationMessage(
        id = userMessageId,
        role = ConversationRole.USER,
        text = text,
        isFinal = true,
    )
    // The reply id is also published as traceId, and it carries the same auto-question prefix as
    // the user message id.
    val reply = (if (isAutoUserQuestion) "auto-user-question-" else "") + UUID.randomUUID()
    // Cleared first, so asIntentData below only sees a pending intent that was set while this turn
    // was running.
    pendingIntent = null
    allMessages[userMessage.id] = userMessage
    publishMessages()
    _uiState.update {
        it.copy(
            connectionState = MultimodalConnectionState.THINKING,
            isAwaitingModelResponse = true,
            readDoneEvent = true,
            traceId = reply,
        )
    }
    val replyText = StringBuilder()
    // A value of -1 means the stream request has not been reported yet; compareAndSet keeps the
    // first timestamp even if the start callback fires more than once.
    val ttsStreamStartedAtMs = AtomicLong(-1L)
    val firstReplyReported = Ref.BooleanRef()
    // Shared by the Done handler and the final sync, so an action id seen in both places is synced
    // only once.
    val detectedActionIds = mutableSetOf<Long>()
    val doneEvent = Ref.ObjectRef<ElderlyChatDoneData?>()
    val gate = ReplyIntentExecutionGate()
    // Published before the stream starts, so the onFinished callback can compare against it by
    // identity.
    normalIntentGate = gate
    // Only recording turns pass an observer, which reports the playback's start and result.
    val streamObserver = if (fromRecording) {
        ChatPlaybackObserver()
    } else {
        null
    }
    // 本轮结果是否已上报过 Umeng，避免失败分支重复上报
    var chatResultReported = false

    try {
        val streamStarted = TTSManager.startStream(
            voiceName = requestVoice ?: AvatarVoiceResolver.voiceNameForDigitalRole(DigitalRoleStore.loadSelectedRole()),
            playbackObserver = streamObserver,
            voiceType = requestVoiceType,
            voicePlatform = requestVoicePlatform,
            sourceResId = R.string.tts_source_home_chat_stream,
            onComplete = {
                gate.onPlaybackFinishedOrInterrupted()
                if (normalIntentGate === gate) {
                    normalIntentGate = null
                }
            },
        )
        // With no stream started, the observer and the gate are told that playback already ended,
        // so the turn carries on as if no reply audio will play.
        if (!streamStarted) {
            streamObserver?.onPlaybackFinished(TTSManager.StreamPlaybackResult.Failed)
            gate.onPlaybackFinishedOrInterrupted()
        }
        collectChatWithRetry(
            text,
            requestSceneId,
            {
                if (fromRecording &&
                    ttsStreamStartedAtMs.compareAndSet(
                        -1L,
                        SystemClock.elapsedRealtime(),
                    )
                ) {
                    UmengEvents.report(UmengEvents.Event.ChatStreamRequest)
                }
            },
        ) { event ->
            handleChatStreamEvent(
                event,
                replyText,
                reply,
                doneEvent,
                detectedActionIds,
                ttsStreamStartedAtMs,
                firstReplyReported,
            )
        }
        // A stream that ends without done throws here, and the generic catch then reports it as
        // stream_error.
        val response = doneEvent.element
            ?: throw IllegalStateException("流式对话未返回 done 事件")
        // Streamed text wins. Otherwise the fallbacks are tried in order: reply, then askQuestion
        // (only when needAsk is set), then finalResponse, then partialReply. Example: no deltas,
        // blank reply and needAsk true yields askQuestion.
        val finalReplyText = replyText.toString()
            .takeIf(String::isNotBlank)
            ?: response.reply.orEmpty()
            .ifBlank {
                if (response.needAsk) {
                    response.askQuestion.orEmpty()
                } else {
                    ""
                }
            }
            .ifBlank { response.finalResponse.orEmpty() }
            .ifBlank { response.partialReply.orEmpty() }
        if (fromRecording) {
            // Set before reporting, so an exception thrown later in this block does not trigger a
            // second failure report in the catch.
            chatResultReported = true
            if (response.interrupted) {
                UmengEvents.chatFailed(stage = "stream", reason = "interrupted")
            } else if (finalReplyText.isBlank()) {
                UmengEvents.chatFailed(stage = "stream", reason = "empty_reply")
            } else {
                firstReplyReported.element = reportFirstReply(
                    ttsStreamStartedAtMs = ttsStreamStartedAtMs.get(),
                    firstReplyReported = firstReplyReported.element,
                    replyText = finalReplyText,
                )
                val startedAtMs = ttsStreamStartedAtMs.get()
                if (startedAtMs >= 0L) {
                    UmengEvents.report(
                        UmengEvents.Event.ChatReplyComplete,
                        "reply_elapsed_ms" to (SystemClock.elapsedRealtime() - startedAtMs),
                    )
                }
            }
        }
        val finalReplyForDisplay = finalReplyText.ifBlank { "抱歉，我暂时没有生成回复" }
        updateAssistant(reply, finalReplyForDisplay, true)
        // When no deltas were streamed, TTS has heard nothing yet, so the resolved text or the
        // apology is fed once here. After streamed deltas this would repeat the audio.
        if (replyText.isEmpty()) {
            TTSManager.feedStreamChunk(finalReplyForDisplay)
        }
        // 只有任务完成、无需追问、未被打断且会话未明确未持久化时，才允许执行本轮意图。
        val modelIntent = response.asIntentData(pendingIntent)
        syncReminderIntent(detectedActionIds, modelIntent)
        logI(
            "chat/stream 完成意图：intent=${modelIntent.intent}，taskCompleted=${response.taskCompleted}，slots=${modelIntent.slots}",
            "HomeViewModel",
        )
        if (ModelSchemeDispatcher.shouldExecuteCompletedIntent(
                data = modelIntent,
                taskCompleted = response.taskCompleted &&
                    !response.needAsk &&
                    !response.interrupted &&
                    response.sessionPersisted != false,
            )
        ) {
            // Wrapped so it can either run immediately or be handed to the gate.
            val executeIntent = {
                dispatchModelIntent(modelIntent, fromRecording = true)
                Unit
            }
            // Deferred intents run only after the gate sees playback finish or get interrupted.
            if (ModelSchemeDispatcher.shouldWaitForReplyPlayback(modelIntent)) {
                gate.setIntentAction(executeIntent)
            } else {
                executeIntent()
            }
        }
        // The stream is ended only after the intent decision, so a gated intent is registered
        // before playback can complete.
        TTSManager.endStream()
        _uiState.update {
            it.copy(
                connectionState = MultimodalConnectionState.READY,
                isAwaitingModelResponse = false,
                readDoneEvent = false,
                modelResponseVersion = it.modelResponseVersion + 1,
            )
        }
    } catch (e: CancellationException) {
        // Cancellation is rethrown so that it propagates. TTS is stopped only if this turn is
        // still current, so a newer turn's audio is not cut off.
        gate.cancel()
        if (responseJob === currentJob) {
            TTSManager.stop()
        }
        throw e
    } catch (e: Throwable) {
        if (fromRecording && !chatResultReported) {
            // SocketTimeoutException is a subclass of IOException, so it must be matched first.
            val reason = when (e) {
                is SocketTimeoutException -> "timeout"
                is IOException -> "network_error"
                else -> "stream_error"
            }
            UmengEvents.chatFailed(stage = "stream", reason = reason)
        }
        gate.cancel()
        TTSManager.stop()
        logE(e.message, "HomeViewModel")
        if (e is ElderlyChatServiceException) {
            logE(
                "对话服务失败：code=${e.code}，stage=${e.stage}，request_id=${e.requestId}",
                "HomeViewModel",
            )
        }
        val fallback = chatFailureMessage(e)
        updateAssistant(reply, fallback, true)
        // The spoken text drops the trailing request_id that the displayed text keeps. For
        // example, "…（request_id=abc）" is shown in full but read without the suffix.
        val ttsFallback = if (e is ElderlyChatServiceException && e.requestId != null) {
            fallback.removeSuffix("（request_id=${e.requestId}）")
        } else {
            fallback
        }
        TTSManager.speak(
            text = ttsFallback,
            voiceName = requestVoice ?: AvatarVoiceResolver.voiceNameForDigitalRole(DigitalRoleStore.loadSelectedRole()),
            interruptIfSpeaking = true,
            voiceType = requestVoiceType,
            voicePlatform = requestVoicePlatform,
            sourceResId = R.string.tts_source_home_chat_failure,
            onComplete = {
                if (normalIntentGate === gate) {
                    normalIntentGate = null
                }
            },
        )
        _uiState.update {
            it.copy(
                connectionState = MultimodalConnectionState.ERROR,
                isAwaitingModelResponse = false,
                readDoneEvent = false,
                playbackState = VoicePlaybackState.IDLE,
            )
        }
    } finally {
        // Only the turn that still owns responseJob clears it, releases the gate and refreshes
        // reminder availability.
        if (responseJob === currentJob) {
            responseJob = null
            // TTS 未在播报时才在这里释放本轮 gate，否则由播报结束回调释放。
            if (!TTSManager.speakingState.value && normalIntentGate === gate) {
                normalIntentGate = null
            }
            // Runs after every current turn, whether it succeeded or failed, because reminders may
            // have been synced during it.
            refreshReminderAvailability()
        }
    }
}


/**
 * Returns the flag unchanged when there is no start time, a report was already sent, or the text
 * is blank. Otherwise it reports the elapsed time and returns true. Example: started at 1000 and
 * now 1350 gives first_reply_ms 350.
 */
private fun reportFirstReply(
    ttsStreamStartedAtMs: Long,
    firstReplyReported: Boolean,
    replyText: String,
): Boolean {
    if (ttsStreamStartedAtMs < 0 ||
        firstReplyReported ||
        replyText.isBlank()
    ) {
        return firstReplyReported
    }
    UmengEvents.report(
        UmengEvents.Event.ChatFirstReply,
        "first_reply_ms" to (SystemClock.elapsedRealtime() - ttsStreamStartedAtMs),
    )
    return true
}

// 只同步本轮尚未同步过的提醒 actionId；没有新 id 时请求一次同步。
private fun HomeViewModel.syncReminderIntent(
    detectedActionIds: MutableSet<Long>,
    modelIntent: IntentData,
) {
    // Intents without a reminder leave both the set and the reminder sync untouched.
    if (!modelIntent.hasReminderIntent()) return
    // Set.add returns true only for ids not seen before, so this filter also records them.
    // Example: set {5} with ids [5, 7] yields [7], and the set becomes {5, 7}.
    val newActionIds = modelIntent.reminderActionIds()
        .filter(detectedActionIds::add)
    if (newActionIds.isNotEmpty()) {
        ReminderManager.syncPushTasks(
            context = getApplication(),
            ids = newActionIds,
        )
    } else {
        ReminderManager.requestSync(getApplication())
    }
}

/*
 * Applies one event from the chat reply stream to the pending assistant message. Meta events set
 * pendingIntent and pass it to reminder syncing. Token events add text to the message, the TTS
 * stream and the UI state. Done and Interrupted record their data in done for the caller (Done
 * also syncs its reminders). The caller owns streamed, done, the reminder id set and the
 * first-reply state, and must pass events in stream order so the text builds up correctly.
 */
private suspend fun HomeViewModel.handleChatStreamEvent(
    event: ElderlyChatStreamEvent,
    streamed: StringBuilder,
    assistantId: String,
    done: Ref.ObjectRef<ElderlyChatDoneData?>,
    syncedReminderIds: MutableSet<Long>,
    requestStartedAt: AtomicLong,
    firstReplyReported: Ref.BooleanRef,
) {
    when (event) {
        is ElderlyChatStreamEvent.Meta -> {
            pendingIntent = event.data.asIntentData()
            // Runs only when asIntentData() yields a non-null intent.
            pendingIntent?.let { syncReminderIntent(syncedReminderIds, it) }
            logI(
                "chat/stream 识别意图：intent=${event.data.intent}，taskCompleted=${event.data.taskCompleted}，slots=${event.data.slots}",
                "HomeViewModel",
            )
        }
        is ElderlyChatStreamEvent.Token -> {
            // Called before appending, once for each token. The shared firstReplyReported flag and
            // requestStartedAt carry the first-reply state across calls.
            firstReplyReported.element = reportFirstReply(requestStartedAt.get(), firstReplyReported.element, event.content)
            streamed.append(event.content)
            TTSManager.feedStreamChunk(event.content)
            // Passes the whole text so far, not just this chunk. final stays false because more
            // tokens may follow.
            updateAssistant(assistantId, streamed.toString(), final = false)
            // modelResponseVersion rises by one for every token, so each chunk produces a distinct
            // state.
            _uiState.update {
                it.copy(
                    connectionState = MultimodalConnectionState.RESPONDING,
                    isAwaitingModelResponse = false,
                    playbackState = VoicePlaybackState.PLAYING,
                    modelResponseVersion = it.modelResponseVersion + 1,
                )
            }
        }
        is ElderlyChatStreamEvent.Done -> {
            done.element = event.data
            // Reminders sync as soon as done arrives; the shared id set stops the later sync from
            // repeating them.
            syncReminderIntent(syncedReminderIds, event.data.asIntentData(pendingIntent))
        }
        is ElderlyChatStreamEvent.Interrupted -> done.element = event.data
    }
}

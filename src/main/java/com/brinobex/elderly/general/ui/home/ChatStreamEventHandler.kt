/*
 * Applies one event from the chat reply stream to the pending assistant message. Meta events set
 * pendingIntent and pass it to reminder syncing. Token events add text to the message, the TTS
 * stream and the UI state. Done and Interrupted only record their data in done for the caller. The
 * caller owns streamed, done, the reminder id set and the first-reply state, and must pass events
 * in stream order so the text builds up correctly.
 */
package com.brinobex.elderly.general.ui.home

import cn.velravel.common.kt.logI
import com.brinobex.elderly.general.api.ElderlyChatDoneData
import com.brinobex.elderly.general.api.ElderlyChatStreamEvent
import com.brinobex.elderly.general.voice.TTSManager
import com.brinobex.elderly.multimodal.MultimodalConnectionState
import com.brinobex.elderly.multimodal.VoicePlaybackState
import java.util.concurrent.atomic.AtomicLong
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.update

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
            reportFirstReply(requestStartedAt, firstReplyReported, event.content)
            streamed.append(event.content)
            TTSManager.feedStreamChunk(event.content)
            // Passes the whole text so far, not just this chunk. final stays false because more
            // tokens may follow.
            updateAssistant(assistantId, streamed.toString(), final = false)
            // modelResponseVersion rises by one for every token, so each chunk produces a distinct
            // state.
            _uiState.update {
                it.copy(
                    connectionStatus = MultimodalConnectionState.RESPONDING,
                    isThinking = false,
                    voicePlaybackState = VoicePlaybackState.PLAYING,
                    modelResponseVersion = it.modelResponseVersion + 1,
                )
            }
        }
        is ElderlyChatStreamEvent.Done -> done.element = event.data
        is ElderlyChatStreamEvent.Interrupted -> done.element = event.data
    }
}

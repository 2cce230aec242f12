/*
 * Handles each chat stream event: notes token arrival, saves the session id of a finished
 * response, then forwards the event.
 */
package com.brinobex.elderly.general.ui.home

import com.brinobex.elderly.general.api.ElderlyAiSessionManager
import com.brinobex.elderly.general.api.ElderlyChatStreamEvent

import kotlin.jvm.internal.Ref

internal class ChatEventCollector(
    private val receivedTokens: Ref.BooleanRef,
    private val userId: String,
    private val onEvent: suspend (ElderlyChatStreamEvent) -> Unit,
) {
    suspend operator fun invoke(event: ElderlyChatStreamEvent) {
        if (event is ElderlyChatStreamEvent.Token) {
            // The shared flag tells the caller afterwards whether any token streamed.
            receivedTokens.element = true
        }
        val doneData = when (event) {
            is ElderlyChatStreamEvent.Done -> event.data
            is ElderlyChatStreamEvent.Interrupted -> event.data
            else -> null
        }
        // Data flagged interrupted, even inside Done, leaves the stored session id unchanged.
        if (doneData != null && !doneData.interrupted) {
            ElderlyAiSessionManager.updateSessionId(userId, doneData.sessionId)
        }
        onEvent(event)
    }
}

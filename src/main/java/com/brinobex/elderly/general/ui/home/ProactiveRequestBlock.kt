/*
 * Runs one proactive announcement turn as a suspend block. It optionally posts the user's text as
 * a chat message and switches the UI to a thinking state tied to a placeholder assistant id. It
 * then requests an entry or follow-up result and passes results the coordinator accepts to the
 * view model for display and playback. Failures are logged, shown in the placeholder when the user
 * spoke, and reported to the coordinator.
 */
package com.brinobex.elderly.general.ui.home

import com.brinobex.elderly.general.announcement.AnnouncementTurn
import com.brinobex.elderly.general.announcement.MessageProactiveRepository
import com.brinobex.elderly.general.announcement.MessageProactiveResult
import com.brinobex.elderly.general.announcement.logAnnouncement
import com.brinobex.elderly.multimodal.ConversationMessage
import com.brinobex.elderly.multimodal.ConversationRole
import com.brinobex.elderly.multimodal.MultimodalConnectionState
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.job

internal class ProactiveRequestBlock(
    private val turn: AnnouncementTurn,
    private val userText: String?,
    private val model: HomeViewModel,
    private val phase: String
) : suspend () -> Unit {
    override suspend fun invoke() {
        // Captured so the finally block clears proactiveJob only when it still refers to this run
        // and not to a newer job that replaced it.
        val currentJob = coroutineContext.job
        // Derived from the turn id, so turn "42" gives "notification-42"; the reply and any
        // failure text both go to this id.
        val placeholderId = "notification-${turn.id}"
        try {
            if (userText != null) {
                val userMessageId = UUID.randomUUID().toString()
                model.allMessages[userMessageId] = ConversationMessage(userMessageId, ConversationRole.USER, userText, true)
                model.publishMessages()
            }
            model._uiState.update { currentState ->
                currentState.copy(
                    connectionState = MultimodalConnectionState.THINKING,
                    awaitingUserReply = userText != null,
                    pendingAssistantId = placeholderId
                )
            }
            // A turn without a step starts with an entry request; any step means a follow-up, sent
            // with the user text or an empty string when there is none.
            val result: MessageProactiveResult = when (val step = turn.step) {
                null -> MessageProactiveRepository.requestEntry(turn.session.userId, turn.context)
                else -> {
                    MessageProactiveRepository.requestFollowup(
                        turn.session.userId,
                        turn.context,
                        userText.orEmpty(),
                        step
                    )
                }
            }
            // Throws if the job was cancelled during the request, so a late result is never
            // applied.
            coroutineContext.ensureActive()
            // When the coordinator rejects the result, nothing is shown or played.
            if (!model.announcementCoordinator.acceptResult(turn, result)) return
            // A missing or blank reply leaves the placeholder text unchanged.
            result.reply?.takeIf { it.isNotBlank() }?.let { reply ->
                model.updateAssistant(placeholderId, reply, true)
            }
            model.playProactiveResult(turn, placeholderId, result)
        } catch (error: CancellationException) {
            // Rethrown so cancellation skips the failure handling below.
            throw error
        } catch (error: Exception) {
            logAnnouncement("请求失败：turn=${turn.id}，phase=$phase，${error.message}")
            // Failure text goes into the placeholder only for user-initiated turns that are still
            // current.
            if (userText != null && model.announcementCoordinator.isCurrent(turn)) {
                model.updateAssistant(placeholderId, model.chatFailureMessage(error), true)
            }
            model.announcementCoordinator.fail(turn)
        } finally {
            if (model.proactiveJob === currentJob) {
                model.proactiveJob = null
                model.refreshReminderAvailability()
            }
        }
    }
}

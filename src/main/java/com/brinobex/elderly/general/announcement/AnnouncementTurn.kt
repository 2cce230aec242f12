/*
 * One step of announcing a notification: the entry (step null) or a follow-up after the user's
 * reply (step 1 and up), in the login session it belongs to. The coordinator holds the one turn
 * home runs: a result is accepted only for that turn, and a failed turn leaves it.
 */
package com.brinobex.elderly.general.announcement

data class AnnouncementTurn(
    val id: String,
    val step: Int?,
    val session: AnnouncementSession,
    val context: NotificationContext,
)

class AnnouncementCoordinator {
    private var current: AnnouncementTurn? = null

    @Synchronized
    fun begin(turn: AnnouncementTurn) {
        current = turn
    }

    @Synchronized
    fun isCurrent(turn: AnnouncementTurn): Boolean = current === turn

    /** A result counts only while its turn is current and the session it was asked in still stands. */
    @Synchronized
    fun acceptResult(turn: AnnouncementTurn, result: MessageProactiveResult): Boolean =
        current === turn && AnnouncementSessionStore.session.value?.id == turn.session.id &&
            (!result.reply.isNullOrBlank() || result.action != null || result.normalIntent != null)

    @Synchronized
    fun fail(turn: AnnouncementTurn) {
        if (current === turn) current = null
        logAnnouncement("主动播报结束（失败）：turn=${turn.id}")
    }

    @Synchronized
    fun clear() {
        current = null
    }
}

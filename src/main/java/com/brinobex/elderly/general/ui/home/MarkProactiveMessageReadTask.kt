/*
 * Reports a proactive message as read and logs the outcome. On failure, it releases the model's
 * marked-read record.
 */
package com.brinobex.elderly.general.ui.home

import com.brinobex.elderly.general.announcement.logAnnouncement
import com.brinobex.elderly.general.api.ApiService

internal class MarkProactiveMessageReadTask(
    private val model: HomeViewModel,
    private val id: Long,
    private val messageId: String,
) {
    suspend operator fun invoke() {
        val result = runCatching { ApiService.readV3Message(id) }
        result.onSuccess {
            logAnnouncement("主动播报已标记消息已读：messageId=$id")
        }
        result.onFailure { error ->
            if (model.markedReadMessageId == messageId) {
                model.markedReadMessageId = null
            }
            logAnnouncement("主动播报标记已读失败：messageId=$id，${error.message}")
        }
    }
}

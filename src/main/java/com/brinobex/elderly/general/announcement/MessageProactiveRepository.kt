/*
 * Sends proactive announcement requests for a user's AI chat session and returns what the API
 * gives back. requestEntry and requestFollowup each log the call, then pass request a lambda that
 * builds the body from the NotificationContext. request gets or creates the session and reads the
 * location once. It sends the request and, if the session has expired, recreates it and sends
 * again with the same location. A failed location lookup is logged and sent as null.
 */
package com.brinobex.elderly.general.announcement

import com.brinobex.elderly.general.api.ElderlyAiSessionManager
import com.brinobex.elderly.general.api.ElderlyChatSessionExpiredException
import com.brinobex.elderly.general.location.GlobalLocationManager

internal object MessageProactiveRepository {
    suspend fun requestEntry(
        userId: String,
        context: NotificationContext
    ): MessageProactiveResult {
        logAnnouncement(
            "主动播报仓库请求 entry：messageId=${context.messageId}，type=${context.messageType}，unread=${context.unreadCount}"
        )
        // The session id and location come from request, so entry calls only say how the body is
        // built.
        return request(userId) { sessionId, location ->
            context.toEntryRequest(userId, sessionId, location)
        }
    }

    suspend fun requestFollowup(
        userId: String,
        context: NotificationContext,
        message: String,
        step: Int
    ): MessageProactiveResult {
        logAnnouncement(
            "主动播报仓库请求 followup：messageId=${context.messageId}，type=${context.messageType}，step=$step，messageLength=${message.trim().length}"
        )
        // Only the length of the trimmed message is logged, and step is passed to the builder
        // unchanged.
        return request(userId) { sessionId, location ->
            context.toFollowupRequest(userId, sessionId, message, step, location)
        }
    }

    private suspend fun request(
        userId: String,
        build: (sessionId: String, location: MessageProactiveLocation?) -> MessageProactiveRequest
    ): MessageProactiveResult {
        val data = ElderlyAiSessionManager.getOrCreate(userId)
        // Location is read before the try, so a retry after session expiry reuses it and does not
        // look it up again.
        val location = currentLocation()
        return try {
            MessageProactiveApi.request(build(data.sessionId, location))
        } catch (e: ElderlyChatSessionExpiredException) {
            logAnnouncement("主动播报会话过期，重建后重试")
            // Only one retry is made, and if the recreated session also expires, that exception
            // reaches the caller.
            val recreated = ElderlyAiSessionManager.recreate(userId)
            MessageProactiveApi.request(build(recreated.sessionId, location))
        }
    }

    private suspend fun currentLocation(): MessageProactiveLocation? {
        // Exceptions from getOrRefresh become null, and a null from it also gives null, so the
        // request still goes out without coordinates.
        val location = runCatching {
            GlobalLocationManager.getOrRefresh()?.let {
                MessageProactiveLocation(it.city, it.latitude, it.longitude)
            }
        }.getOrElse {
            logAnnouncement("主动播报定位参数缺失，继续请求：${it.message}")
            null
        }
        location?.let {
            logAnnouncement("主动播报定位参数：city=${it.city}，lat=${it.latitude}，lng=${it.longitude}")
        }
        return location
    }
}

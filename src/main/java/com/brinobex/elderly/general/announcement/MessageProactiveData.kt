/*
 * The `message_proactive` part of a proactive chat request: which notification is announced and
 * at which step of its dialogue (absent for the entry, 1 and up for each follow-up), with the
 * builders that make an entry or follow-up request from a NotificationContext.
 */
package com.brinobex.elderly.general.announcement

import com.google.gson.annotations.SerializedName

data class MessageProactiveLocation(
    val city: String?,
    val latitude: Double?,
    val longitude: Double?,
)

data class MessageProactiveData(
    val source: String,
    @SerializedName("message_id") val messageId: String,
    @SerializedName("sender_type") val senderType: String,
    @SerializedName("sender_name") val senderName: String,
    val title: String,
    @SerializedName("unread_count") val unreadCount: Int,
    @SerializedName("message_type") val messageType: String,
    val step: Int? = null,
)

private fun NotificationContext.toProactiveData(step: Int?) =
    MessageProactiveData(source, messageId, senderType, senderName, title, unreadCount, messageType, step)

internal fun NotificationContext.toEntryRequest(
    userId: String,
    sessionId: String,
    location: MessageProactiveLocation?,
) = MessageProactiveRequest(
    sessionId = sessionId,
    userId = userId,
    message = "",
    city = location?.city,
    latitude = location?.latitude,
    longitude = location?.longitude,
    proactive = toProactiveData(step = null),
)

internal fun NotificationContext.toFollowupRequest(
    userId: String,
    sessionId: String,
    message: String,
    step: Int,
    location: MessageProactiveLocation?,
) = MessageProactiveRequest(
    sessionId = sessionId,
    userId = userId,
    message = message.trim(),
    city = location?.city,
    latitude = location?.latitude,
    longitude = location?.longitude,
    proactive = toProactiveData(step),
)

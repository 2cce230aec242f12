/*
 * Holds one notification's details for Gson, which maps the snake_case JSON keys onto these
 * camelCase properties.
 */
package com.brinobex.elderly.general.announcement

import com.google.gson.annotations.SerializedName

/**
 * Only messageType has a default; every other field must be supplied.
 */
data class NotificationContext(
    val source: String,
    @SerializedName("message_id")
    val messageId: String,
    @SerializedName("sender_type")
    val senderType: String,
    @SerializedName("sender_name")
    val senderName: String,
    val title: String,
    @SerializedName("unread_count")
    val unreadCount: Int,
    @SerializedName("message_type")
    val messageType: String = "",
)

/*
 * Holds one page of a chat session's message history as read through Gson, mapping the session_id
 * and user_id keys from snake_case.
 */
package com.brinobex.elderly.general.api

import com.google.gson.annotations.SerializedName

data class ElderlyChatHistoryData(
    @SerializedName("session_id") val sessionId: String = "",
    @SerializedName("user_id") val userId: String? = null,
    val oid: Long? = null,
    val total: Int = 0,
    val displayTotal: Int = 0,
    val pageIndex: Int = 0,
    val limit: Int = 0,
    val totalPages: Int = 0,
    val hasMore: Boolean = false,
    val messages: List<ElderlyChatHistoryMessage> = emptyList(),
)

/*
 * Gson envelope for a chat history reply: a status code, with message, payload, request_id and
 * stage all optional.
 */
package com.brinobex.elderly.general.api

import com.google.gson.annotations.SerializedName

internal data class ChatHistoryResponse(
    val code: Int,
    val message: String? = null,
    val data: ElderlyChatHistoryData? = null,
    @SerializedName("request_id")
    val requestId: String? = null,
    val stage: String? = null,
)

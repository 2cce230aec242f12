/*
 * Holds one chat history entry; Gson reads the time from either created_at or timestamp, and the
 * other fields are optional.
 */
package com.brinobex.elderly.general.api

import com.google.gson.annotations.SerializedName

data class ElderlyChatHistoryMessage(
    val role: String,
    val content: String,
    @SerializedName(value = "created_at", alternate = ["timestamp"])
    val timestamp: String? = null,
    val id: Long? = null,
    val intention: String? = null
)

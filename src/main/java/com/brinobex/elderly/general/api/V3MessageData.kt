/*
 * Holds one message record as Gson reads it from JSON, mapping snake_case keys onto camelCase
 * properties.
 */
package com.brinobex.elderly.general.api

import com.google.gson.annotations.SerializedName

/**
 * Every parameter defaults to null, so a key absent from the JSON leaves its property null.
 */
data class V3MessageData(
    @SerializedName("message_id")
    val messageId: Long? = null,
    val title: String? = null,
    val type: String? = null,
    val content: String? = null,
    val img: List<String>? = null,
    @SerializedName("is_read")
    val isRead: Boolean? = null,
    @SerializedName("created_at")
    val createdAt: String? = null,
    @SerializedName("agency_name")
    val agencyName: String? = null
)

/*
 * Describes one page of messages with its paging counters, wrapping a list of message records.
 */
package com.brinobex.elderly.general.api

import com.google.gson.annotations.SerializedName

/**
 * A missing items key leaves the list null rather than empty.
 */
data class V3MessagePageData(
    val total: Int? = null,
    @SerializedName("unread_count")
    val unreadCount: Int? = null,
    val page: Int? = null,
    @SerializedName("page_size")
    val pageSize: Int? = null,
    val items: List<V3MessageData>? = null
)

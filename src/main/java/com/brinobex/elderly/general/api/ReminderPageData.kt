/*
 * One page of reminders; each field falls back to its default when the key is missing.
 */
package com.brinobex.elderly.general.api

import com.google.gson.annotations.SerializedName

/**
 * hasMore ends the paging loop in fetchReminderSnapshot.
 */
data class ReminderPageData(
    val total: Int = 0,
    val page: Int = 1,
    @SerializedName("page_size")
    val pageSize: Int = 20,
    val items: List<ServerReminder> = emptyList(),
    @SerializedName("has_more")
    val hasMore: Boolean = false
)

/*
 * Display model for one message; content falls back to the summary, unread defaults to false, and
 * images and agency name to empty.
 */
package com.brinobex.elderly.general.ui.messages

data class MessageListItem(
    val id: String,
    val title: String,
    val summary: String,
    val timeText: String,
    val category: MessageCategory,
    val apiType: MessageApiType = MessageApiType.Unknown,
    val isUnread: Boolean = false,
    val content: String = summary,
    val images: List<String> = emptyList(),
    val agencyName: String = "",
)

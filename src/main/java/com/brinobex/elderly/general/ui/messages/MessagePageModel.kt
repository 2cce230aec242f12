/*
 * Turns raw message API records into list items for the messages screen. It strips HTML-like
 * markup from the content, formats the creation time against a supplied clock, and falls back to a
 * placeholder when the source community is blank. It also holds the paging and filter helpers. The
 * detail route's placeholder name matches MessageIdArg, and createMessageDetailRoute fills it in.
 */
package com.brinobex.elderly.general.ui.messages

import com.brinobex.elderly.general.api.V3MessageData
import java.time.LocalDateTime
import java.time.OffsetDateTime
import java.time.format.DateTimeFormatter
import java.time.format.DateTimeParseException
import java.util.Locale

internal const val MessagePageSize = 10

internal const val MessageDetailRoute = "message_detail/{messageId}"
internal const val MessageIdArg = "messageId"

internal const val MessageSourceCommunityPlaceholder = "--"

internal fun createMessageDetailRoute(messageId: String): String {
    return "message_detail/$messageId"
}

/**
 * The id is blank when messageId is null or not above zero. A null isRead counts as unread,
 * because only an explicit true marks the item read.
 */
internal fun V3MessageData.toMessageListItem(now: LocalDateTime = LocalDateTime.now()): MessageListItem {
    val notificationTitle = title.orEmpty().trim().ifBlank { "消息通知" }
    val plainContent = content.orEmpty().toMessagePlainText()
    val messageType = MessageApiType.from(type)
    return MessageListItem(
        id = messageId?.takeIf { it > 0 }?.toString().orEmpty(),
        title = notificationTitle,
        summary = plainContent,
        timeText = formatMessageTime(createdAt.orEmpty(), now),
        category = messageType.category,
        apiType = messageType,
        isUnread = isRead != true,
        content = plainContent,
        images = img.orEmpty().filter(String::isNotBlank),
        agencyName = agencyName.orEmpty().trim()
    )
}

internal fun MessageListItem.resolveSourceCommunity(): String {
    return agencyName.trim().ifBlank { MessageSourceCommunityPlaceholder }
}

/**
 * Line breaks and closing paragraph tags become newlines before all other tags are removed.
 * Entities are decoded only after that, so an escaped tag stays as text. For example, "<p>Hi&nbsp;
 * there</p><br>" yields "Hi there": the extra spaces collapse and the blank lines are dropped.
 */
internal fun String.toMessagePlainText(): String {
    return replace(Regex("<br\\s*/?>", RegexOption.IGNORE_CASE), "\n")
        .replace(Regex("</p\\s*>", RegexOption.IGNORE_CASE), "\n")
        .replace(Regex("<p(?:\\s+[^>]*)?>", RegexOption.IGNORE_CASE), "")
        .replace(Regex("<[^>]+>"), "")
        .replace("&nbsp;", " ", ignoreCase = true)
        .replace("&amp;", "&", ignoreCase = true)
        .replace("&lt;", "<", ignoreCase = true)
        .replace("&gt;", ">", ignoreCase = true)
        .replace("&quot;", "\"", ignoreCase = true)
        .replace("&#39;", "'", ignoreCase = true)
        .replace('\u00A0', ' ')
        .lines()
        .map { line -> line.trim().replace(Regex("[ \\t]+"), " ") }
        .filter { it.isNotBlank() }
        .joinToString("\n")
}

/**
 * Rounds the page count up. For example, total 23 with page size 10 gives 3 pages. A total of 0
 * gives 0, but the result is never below currentPage or 1.
 */
internal fun lastMessagePage(
    total: Int,
    pageSize: Int,
    currentPage: Int
): Int {
    val safePageSize = pageSize.coerceAtLeast(1)
    val totalPages = ((total.coerceAtLeast(0) + safePageSize - 1) / safePageSize)
    return totalPages
        .coerceAtLeast(currentPage.coerceAtLeast(1))
}

internal fun List<MessageListItem>.filterFor(filter: MessageListFilter): List<MessageListItem> {
    return when (filter) {
        MessageListFilter.All -> this
        MessageListFilter.Unread -> filter { it.isUnread }
    }
}

internal fun formatMessageTime(rawTime: String, now: LocalDateTime = LocalDateTime.now()): String {
    // A string that cannot be parsed is shown trimmed as it is, and a blank one shows "刚刚".
    val parsed = parseMessageTime(rawTime.trim()) ?: return rawTime.trim().ifBlank { "刚刚" }
    val timeText = parsed.format(DateTimeFormatter.ofPattern("HH:mm", Locale.CHINA))
    // A time on now's date or the day before gets a relative prefix. Any other day is shown as
    // month and day with no year.
    return when (parsed.toLocalDate()) {
        now.toLocalDate() -> "今天 $timeText"
        now.toLocalDate().minusDays(1) -> "昨天 $timeText"
        else -> parsed.format(DateTimeFormatter.ofPattern("M月d日 HH:mm", Locale.CHINA))
    }
}

/**
 * Tries an ISO offset timestamp first, then the four local patterns in order. The first pattern
 * that parses wins, and null means none matched.
 */
private fun parseMessageTime(raw: String): LocalDateTime? {
    if (raw.isBlank()) return null
    return runCatching { OffsetDateTime.parse(raw).toLocalDateTime() }
        .getOrNull()
        ?: listOf(
            "yyyy-MM-dd HH:mm:ss",
            "yyyy-MM-dd HH:mm",
            "yyyy/MM/dd HH:mm:ss",
            "yyyy/MM/dd HH:mm"
        ).firstNotNullOfOrNull { pattern ->
            try {
                LocalDateTime.parse(
                    raw,
                    DateTimeFormatter.ofPattern(pattern, Locale.CHINA)
                )
            } catch (e: DateTimeParseException) {
                null
            }
        }
}

/*
 * Turns server chat history pages into conversation messages and joins them. Older pages are
 * prepended minus their overlapping boundary, and remote history is merged with live messages by
 * id. Timestamps come from epoch numbers or date strings.
 */
package com.brinobex.elderly.general.ui.home

import com.brinobex.elderly.general.api.ElderlyChatHistoryData
import com.brinobex.elderly.general.api.ElderlyChatHistoryMessage
import com.brinobex.elderly.multimodal.ConversationMessage
import com.brinobex.elderly.multimodal.ConversationRole
import java.text.SimpleDateFormat
import java.util.Locale

internal fun ElderlyChatHistoryData.toConversationMessages(pageIndex: Int): List<ConversationMessage> {
  return messages.mapIndexedNotNull { index, message ->
    val text = message.content.trim()
    if (text.isBlank()) {
      return@mapIndexedNotNull null
    }
    val role = if (message.role.equals("user", ignoreCase = true)) {
      ConversationRole.USER
    } else {
      ConversationRole.ASSISTANT
    }
    // Assumes 20 messages per page: page 2, index 3 gives 43, which also becomes the creation time
    // when the timestamp cannot be parsed.
    val orderedIndex = pageIndex.toLong() * 20L + index.toLong()
    val identity = listOf(
      message.id?.toString().orEmpty(),
      message.timestamp.orEmpty(),
      message.role,
      text,
    ).joinToString("|")
    // Joining the ordered index with a hash of id, timestamp, role and text keeps ids distinct
    // even for identical text on different pages.
    ConversationMessage(
      "history-$orderedIndex-${identity.hashCode().toUInt()}",
      role,
      text,
      true,
      createdAtMillis = parseHistoryTimestamp(message.timestamp) ?: orderedIndex,
    )
  }
}

internal fun List<ConversationMessage>.prependOlderMessages(
  olderMessages: List<ConversationMessage>,
): List<ConversationMessage> {
  if (olderMessages.isEmpty()) {
    return this
  }
  // Finds the longest run where the older page's tail equals this list's head by role, text and
  // time, so that run appears only once.
  val boundaryOverlap = (minOf(olderMessages.size, size) downTo 1).firstOrNull { overlap ->
    olderMessages.takeLast(overlap).map { it.historyIdentity() } ==
      take(overlap).map { it.historyIdentity() }
  } ?: 0
  return olderMessages.dropLast(boundaryOverlap) + this
}

internal fun mergeRemoteAndLiveMessages(
  remote: List<ConversationMessage>,
  live: List<ConversationMessage>,
): List<ConversationMessage> {
  if (remote.isEmpty()) {
    return live
  }
  if (live.isEmpty()) {
    return remote
  }
  // Tries the longest remote suffix first, anywhere inside live; on a match only later live
  // messages are appended, e.g. remote [a,b], live [x,b,c] gives [a,b,c].
  for (overlap in minOf(remote.size, live.size) downTo 1) {
    val remoteSuffix = remote.takeLast(overlap).map { it.id }
    for (start in 0..(live.size - overlap)) {
      val liveWindow = live.subList(start, start + overlap).map { it.id }
      if (remoteSuffix == liveWindow) {
        return remote + live.drop(start + overlap)
      }
    }
  }
  return remote + live
}

private fun ConversationMessage.historyIdentity(): Triple<ConversationRole, String, Long> {
  return Triple(role, text, createdAtMillis)
}

private fun ConversationMessage.contentIdentity(): Pair<ConversationRole, String> {
  return role to text
}

fun parseHistoryTimestamp(timestamp: String?): Long? {
  val value = timestamp?.trim().orEmpty()
  if (value.isEmpty()) {
    return null
  }
  // Numbers of at most ten digits are treated as seconds, longer ones as milliseconds.
  value.toLongOrNull()?.let { numeric ->
    return if (value.length <= 10) numeric * 1000L else numeric
  }
  val patterns = listOf(
    "yyyy-MM-dd'T'HH:mm:ss.SSSXXX",
    "yyyy-MM-dd'T'HH:mm:ssXXX",
    "yyyy-MM-dd HH:mm:ss",
    "yyyy-MM-dd'T'HH:mm:ss",
    "yyyy-MM-dd",
  )
  // Patterns are tried in order with strict parsing; parse errors are swallowed, giving null if
  // none match.
  return patterns.firstNotNullOfOrNull { pattern ->
    runCatching {
      SimpleDateFormat(pattern, Locale.CHINA).apply { isLenient = false }.parse(value)?.time
    }.getOrNull()
  }
}

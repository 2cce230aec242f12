/*
 * Helpers that turn activity and match detail payloads into a single EventFeedItemData shape, then
 * derive display strings, signup state and attachment data from it. Every date string goes through
 * parseActivityDateTime, and each date formatter falls back to the raw string, or the 时间待定
 * placeholder, when parsing fails. resolveActivityAction checks signup state in a fixed priority
 * order, and activityDetailStatusText adds an in-progress check on top of it. Attachment fields
 * arrive as loosely shaped JSON; they are flattened into URLs, then each URL is given a name, a
 * type label, a MIME type, an icon and a cache file name. The plain-text and playback helpers
 * prepare detail content for reading aloud.
 */
package com.brinobex.elderly.general.ui.events

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.brinobex.elderly.general.R
import com.brinobex.elderly.general.api.EventFeedItemData
import com.brinobex.elderly.general.api.MatchDetailData
import com.brinobex.elderly.general.api.V2ActivityDetailData
import java.net.URI
import java.net.URLDecoder
import java.nio.charset.StandardCharsets
import java.security.MessageDigest
import java.time.DayOfWeek
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.time.format.DateTimeParseException

internal const val MatchDetailSigninTip =
    "到达赛场后，请点击首页左上角「扫一扫」，扫描现场赛事签到码。"

/**
 * The patterns are tried in order and the first that parses wins. A value without seconds fails
 * the first pattern and matches the second, and a value with a 'T' separator only matches
 * ISO_LOCAL_DATE_TIME.
 */
private val activityDateTimeFormatters = listOf(
    DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"),
    DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm"),
    DateTimeFormatter.ISO_LOCAL_DATE_TIME,
)

/**
 * Both id and kind must match, so an activity and a match with the same id are told apart. kind is
 * compared ignoring case, and the first hit in feed order is returned.
 */
internal fun findEventFeedItem(
    feed: List<EventFeedItemData>,
    id: Int,
    kind: String,
): EventFeedItemData? = feed.firstOrNull { item ->
    item.id == id && item.kind.equals(kind, ignoreCase = true)
}

/**
 * kind is fixed to "activity" so findEventFeedItem can match this item. Fields not passed here
 * take whatever defaults EventFeedItemData declares.
 */
internal fun V2ActivityDetailData.toEventFeedItemData() = EventFeedItemData(
    id = id,
    kind = "activity",
    type = type,
    name = name,
    content = content,
    voiceText = voiceText,
    img = img,
    address = address,
    status = status,
    publishTime = publishTime,
    startTime = startTime,
    endTime = endTime,
    applyStartTime = applyStartTime,
    applyEndTime = applyEndTime,
    num = num,
    maxNum = maxNum,
    remainNum = remainNum,
    applyStatus = applyStatus,
    publisher = publisher,
    joined = joined,
)

/**
 * Line-break tags become newlines before the catch-all tag strip, which would otherwise remove
 * them. Lines are then trimmed, runs of spaces and tabs are collapsed, and blank lines are
 * dropped. Example: "<p>A&nbsp;&nbsp;B</p><br/>" becomes "A  B\n\n" and then ends as "A B".
 */
internal fun String.toActivityDetailPlainText(): String = this
    .replace(Regex("<br\\s*/?>", RegexOption.IGNORE_CASE), "\n")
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
    .map { it.trim().replace(Regex("[ \\t]+"), " ") }
    .filter { it.isNotBlank() }
    .joinToString("\n")

/**
 * The cover is stored in img, and the attachment list is turned into JSON so that matchAttachments
 * reads it the same way it reads feed payloads.
 */
internal fun MatchDetailData.toEventFeedItemData() = EventFeedItemData(
    id = id,
    kind = "match",
    type = type,
    typeName = typeName,
    participants = participants,
    name = name,
    content = content,
    img = cover,
    address = address,
    status = status,
    publishTime = publishTime,
    startTime = startTime,
    applyStartTime = applyStartTime,
    applyEndTime = applyEndTime,
    joined = joined,
    teams = teams,
    attachments = attachments.toJsonStringArray(),
)

/**
 * Blank entries are dropped, and null is returned when none remain.
 */
private fun List<String>?.toJsonStringArray(): JsonElement? {
    val values = this.orEmpty().filter { it.isNotBlank() }
    if (values.isEmpty()) return null
    return JsonArray().apply {
        values.forEach { add(it) }
    }
}

/**
 * A missing or non-positive maxNum means there is no limit, so the item is never full. With maxNum
 * 20 and num 20 it is full.
 */
internal fun isActivitySignupFull(item: EventFeedItemData): Boolean {
    val max = item.maxNum ?: 0
    return max > 0 && (item.num ?: 0) >= max
}

/**
 * The checks run in priority order: joined wins even after the end time, and the ended check comes
 * before the signup window checks. A time that is missing or fails to parse skips its check, so an
 * item with no times yields Register.
 */
internal fun resolveActivityAction(
    item: EventFeedItemData,
    now: LocalDateTime = LocalDateTime.now(),
): ActivityAction {
    if (item.joined == true) return ActivityAction.Registered

    val end = parseActivityDateTime(item.endTime)
    if (end != null && now.isAfter(end)) return ActivityAction.Ended

    val applyStart = parseActivityDateTime(item.applyStartTime)
    if (applyStart != null && now.isBefore(applyStart)) return ActivityAction.NotStarted

    val applyEnd = parseActivityDateTime(item.applyEndTime)
    if (applyEnd != null && now.isAfter(applyEnd)) return ActivityAction.RegistrationEnded

    return ActivityAction.Register
}

/**
 * The trimmed value is tried against each pattern. The return inside the inline forEach leaves the
 * whole function on the first pattern that parses.
 */
internal fun parseActivityDateTime(value: String?): LocalDateTime? {
    if (value.isNullOrBlank()) return null
    activityDateTimeFormatters.forEach { formatter ->
        try {
            return LocalDateTime.parse(value.trim(), formatter)
        } catch (_: DateTimeParseException) {
            // Try the next format.
        }
    }
    return null
}

internal fun formatActivityDateTime(value: String?): String {
    val dateTime = parseActivityDateTime(value)
    // Month and day are not zero-padded here, unlike formatMatchApplyTime.
    return dateTime?.format(DateTimeFormatter.ofPattern("yyyy年M月d日 HH:mm")) ?: value.orEmpty().ifBlank { "时间待定" }
}

internal fun formatActivityWeekdayTime(value: String?): String {
    val dateTime = parseActivityDateTime(value) ?: return value.orEmpty().ifBlank { "时间待定" }
    val weekday = when (dateTime.dayOfWeek) {
        DayOfWeek.MONDAY -> "周一"
        DayOfWeek.TUESDAY -> "周二"
        DayOfWeek.WEDNESDAY -> "周三"
        DayOfWeek.THURSDAY -> "周四"
        DayOfWeek.FRIDAY -> "周五"
        DayOfWeek.SATURDAY -> "周六"
        DayOfWeek.SUNDAY -> "周日"
    }
    return "$weekday ${dateTime.format(DateTimeFormatter.ofPattern("HH:mm"))}"
}

/**
 * If start fails to parse, the raw start text or the placeholder is returned. If only end fails,
 * the start is shown alone. A same-day period shows the date once with an HH:mm-HH:mm range;
 * otherwise the two full stamps are joined by 至.
 */
internal fun formatActivityPeriod(
    start: String?,
    end: String?,
): String {
    val startTime = parseActivityDateTime(start)
    val endTime = parseActivityDateTime(end)
    if (startTime == null) return start.orEmpty().ifBlank { "时间待定" }
    if (endTime == null) return formatActivityDateTime(start)

    val date = startTime.format(DateTimeFormatter.ofPattern("yyyy年M月d日"))
    val startHour = startTime.format(DateTimeFormatter.ofPattern("HH:mm"))
    return if (startTime.toLocalDate() == endTime.toLocalDate()) {
        "$date $startHour-${endTime.format(DateTimeFormatter.ofPattern("HH:mm"))}"
    } else {
        "${formatActivityDateTime(start)} 至 ${formatActivityDateTime(end)}"
    }
}

/**
 * Month and day are zero-padded and the time of day is left out.
 */
internal fun formatMatchDetailDate(value: String?): String {
    val dateTime = parseActivityDateTime(value)
    return dateTime?.format(DateTimeFormatter.ofPattern("yyyy年MM月dd日"))
        ?: value.orEmpty().ifBlank { "时间待定" }
}

internal fun formatMatchApplyTime(value: String?): String {
    val dateTime = parseActivityDateTime(value)
    return dateTime?.format(DateTimeFormatter.ofPattern("yyyy年MM月dd日 HH:mm"))
        ?: value.orEmpty().ifBlank { "时间待定" }
}

internal fun matchAttachmentUrl(item: EventFeedItemData): String? = matchAttachments(item).firstOrNull()?.url

/**
 * The URLs come from attachments, or from attachment only when attachments yields none. distinct
 * keeps the first occurrence of each URL in its original order.
 */
internal fun matchAttachments(item: EventFeedItemData): List<MatchAttachmentItem> {
    return buildList {
        item.attachments.urlsFromJsonElement()
            .ifEmpty { item.attachment.urlsFromJsonElement() }
            .distinct()
            .forEach { url ->
                add(
                    MatchAttachmentItem(
                        url = url,
                        name = matchAttachmentName(url),
                        typeLabel = matchAttachmentTypeLabel(url),
                    ),
                )
            }
    }
}

/**
 * The name is the last segment of the URI path. If the URI cannot be parsed, the query is stripped
 * from the raw URL and its last segment is used instead. The name is then percent-decoded, with
 * the undecoded text kept if decoding throws. Example: "x/report%20v2.pdf?a=1" gives "report
 * v2.pdf".
 */
private fun matchAttachmentName(url: String): String {
    val path = runCatching { URI(url).path.orEmpty() }.getOrDefault("")
    val candidate = path.substringAfterLast('/').ifBlank { url.substringBefore('?').substringAfterLast('/') }
    return runCatching { URLDecoder.decode(candidate, StandardCharsets.UTF_8.name()) }
        .getOrDefault(candidate)
        .trim()
        .ifBlank { "赛事附件" }
}

private fun matchAttachmentTypeLabel(url: String): String {
    val path = runCatching { URI(url).path.orEmpty() }.getOrDefault("").lowercase()
    // A path with no dot yields "", which maps to FILE.
    val extension = path.substringAfterLast('.', "")
    return when (extension) {
        "pdf" -> "PDF"
        "doc" -> "DOC"
        "docx" -> "DOCX"
        "xls" -> "XLS"
        "xlsx" -> "XLSX"
        "ppt" -> "PPT"
        "pptx" -> "PPTX"
        "zip" -> "ZIP"
        "txt" -> "TXT"
        "png" -> "PNG"
        "jpg", "jpeg" -> "JPG"
        "gif" -> "GIF"
        "webp" -> "WEBP"
        else -> "FILE"
    }
}

internal fun matchAttachmentMimeType(url: String): String {
    val path = runCatching { URI(url).path.orEmpty() }.getOrDefault("").lowercase()
    return when {
        path.endsWith(".pdf") -> "application/pdf"
        path.endsWith(".doc") -> "application/msword"
        path.endsWith(".docx") -> "application/vnd.openxmlformats-officedocument.wordprocessingml.document"
        path.endsWith(".xls") -> "application/vnd.ms-excel"
        path.endsWith(".xlsx") -> "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"
        path.endsWith(".ppt") -> "application/vnd.ms-powerpoint"
        path.endsWith(".pptx") -> "application/vnd.openxmlformats-officedocument.presentationml.presentation"
        path.endsWith(".txt") -> "text/plain"
        path.endsWith(".jpg") || path.endsWith(".jpeg") -> "image/jpeg"
        path.endsWith(".png") -> "image/png"
        else -> "*/*"
    }
}

/**
 * Each run of characters reserved in file names collapses to one underscore, so "a:b?.pdf" becomes
 * "a_b_.pdf". The prefix is the first 10 hex characters of the URL's MD5 digest, which keeps
 * different URLs that share a name apart in the cache.
 */
internal fun matchAttachmentCacheFileName(attachment: MatchAttachmentItem): String {
    val safeName = attachment.name.replace(Regex("[\\\\/:*?\"<>|]+"), "_").ifBlank { "attachment" }
    val hash = MessageDigest.getInstance("MD5")
        .digest(attachment.url.toByteArray(StandardCharsets.UTF_8))
        .joinToString("") { "%02x".format(it) }
        .take(10)
    return "${hash}_$safeName"
}

/**
 * JPEG is accepted alongside JPG. TXT, GIF, WEBP, PPT, FILE and any other label return null.
 */
internal fun matchAttachmentIconRes(typeLabel: String): Int? = when (typeLabel.trim().uppercase()) {
    "PDF" -> R.drawable.icon_file_pdf
    "DOC", "DOCX" -> R.drawable.icon_file_docx
    "XLS", "XLSX" -> R.drawable.icon_file_xlsx
    "JPG", "JPEG" -> R.drawable.icon_file_jpg
    "PNG" -> R.drawable.icon_file_png
    "ZIP" -> R.drawable.icon_file_zip
    else -> null
}

/**
 * Arrays are flattened recursively. For objects, the keys are tried in the listed order.
 * Primitives of any type come back as text, and JSON null or absent keys yield an empty list.
 */
private fun JsonElement?.urlsFromJsonElement(): List<String> {
    if (this == null) return emptyList()
    return when {
        isJsonPrimitive -> listOfNotNull(asStringOrNull())
        isJsonArray -> asJsonArray.flatMap { it.urlsFromJsonElement() }
        isJsonObject -> {
            val obj = asJsonObject
            // The first key that yields any URL wins.
            listOf("url", "href", "link", "file", "path").firstNotNullOfOrNull { key ->
                obj.get(key).urlsFromJsonElement().takeIf { it.isNotEmpty() }
            }.orEmpty()
        }
        else -> emptyList()
    }
}

/**
 * Unlike urlsFromJsonElement, this stops at the first URL found in the same key order. It does not
 * collect the rest.
 */
private fun JsonElement?.firstUrlFromJsonElement(): String? {
    if (this == null) return null
    return when {
        isJsonPrimitive -> asStringOrNull()
        isJsonArray -> asJsonArray.firstNotNullOfOrNull { it.firstUrlFromJsonElement() }
        isJsonObject -> {
            val obj = asJsonObject
            listOf("url", "href", "link", "file", "path").firstNotNullOfOrNull { key ->
                obj.get(key).firstUrlFromJsonElement()
            }
        }
        else -> null
    }
}

/**
 * runCatching absorbs the exception asString throws on elements that are not primitives. Text that
 * trims to empty becomes null.
 */
private fun JsonElement.asStringOrNull(): String? = runCatching {
    asString.trim().takeIf { it.isNotEmpty() }
}.getOrNull()

/**
 * remainNum takes precedence when present, and a negative remainNum means unlimited. A zero
 * remainNum shows "0人" only when maxNum is positive. Without remainNum the count is derived:
 * maxNum 30 and num 12 gives "18人", and overshoot clamps to 0.
 */
internal fun formatActivityRemainingQuota(item: EventFeedItemData): String {
    val max = item.maxNum ?: 0
    val remain = item.remainNum
    if (remain != null) {
        return when {
            remain < 0 -> "不限"
            remain > 0 || max > 0 -> "${remain}人"
            else -> "不限"
        }
    }
    if (max <= 0) return "不限"
    return "${(max - (item.num ?: 0)).coerceAtLeast(0)}人"
}

internal fun formatActivityPublishTime(
    value: String?,
    now: LocalDateTime = LocalDateTime.now(),
): String {
    // Values that fail to parse give an empty string, so no publish label is shown. Today and
    // yesterday are decided by calendar date, not by 24-hour spans.
    val published = parseActivityDateTime(value) ?: return ""
    val time = published.format(DateTimeFormatter.ofPattern("HH:mm"))
    return when (published.toLocalDate()) {
        now.toLocalDate() -> "今天${time}发布"
        now.toLocalDate().minusDays(1) -> "昨天${time}发布"
        else -> published.format(DateTimeFormatter.ofPattern("M月d日 HH:mm")) + "发布"
    }
}

/**
 * voiceText is preferred and content is the fallback. A null item gives "".
 */
internal fun activityDetailVoiceText(item: EventFeedItemData?): String =
    (item?.voiceText.orEmpty().trim()).ifBlank { item?.content.orEmpty().trim() }

/**
 * Pause and resume apply only while the same text is still being spoken. A different text, or idle
 * speech, always restarts.
 */
internal fun resolveDetailPlaybackAction(
    playbackText: String,
    activePlaybackText: String?,
    isSpeaking: Boolean,
    isPaused: Boolean,
): DetailPlaybackAction = when {
    playbackText.isBlank() -> DetailPlaybackAction.NoContent
    activePlaybackText == playbackText && isSpeaking -> {
        if (isPaused) DetailPlaybackAction.Resume else DetailPlaybackAction.Pause
    }
    else -> DetailPlaybackAction.Start
}

internal fun activityDetailStatusText(
    item: EventFeedItemData,
    now: LocalDateTime = LocalDateTime.now(),
): String {
    val start = parseActivityDateTime(item.startTime)
    val end = parseActivityDateTime(item.endTime)
    // The item is in progress from start inclusive to end inclusive, and a missing end keeps it in
    // progress indefinitely. This check runs before resolveActivityAction, so a joined item still
    // shows 进行中 while it runs.
    if (start != null && !now.isBefore(start) && (end == null || !now.isAfter(end))) {
        return "进行中"
    }
    return when (resolveActivityAction(item, now)) {
        ActivityAction.Register -> "报名中"
        ActivityAction.Registered -> "已报名"
        ActivityAction.NotStarted -> "报名未开始"
        ActivityAction.RegistrationEnded -> "报名截止"
        ActivityAction.Ended -> "已结束"
    }
}

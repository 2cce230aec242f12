/*
 * Picks the reminders a command refers to and applies edits to them. selectReminders keeps
 * reminders that pass both a content test and the date/time predicate built by reminderTimeFilter,
 * sorts them by id, then narrows them by a target spec whose counts parseCount reads.
 * updateScheduledReminders runs that selection without content or time filters, swaps in
 * transformed copies by id and reports how many changed.
 */
package com.brinobex.elderly.general.reminder

import com.brinobex.elderly.general.intent.ReminderTimeParser
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId

fun selectReminders(
    tasks: List<ScheduledReminder>,
    targetSpec: String?,
    contentFilter: String?,
    dateFilter: String? = null,
    timeFilter: String? = null,
    nowMillis: Long = System.currentTimeMillis(),
    zone: ZoneId = ZoneId.systemDefault()
): List<ScheduledReminder> {
    val filter = contentFilter.orEmpty().trim()
    val timeMatcher = reminderTimeFilter(dateFilter, timeFilter, nowMillis, zone)
    val matched = tasks
        .filter { reminder ->
            val contentMatched = when {
                filter.isEmpty() -> true
                // This keyword selects every reminder whose kind is not REMINDER, including
                // reminders with no kind set.
                filter == "闹钟" ->
                    reminder.kind != ScheduledReminderKind.REMINDER
                else -> reminder.content.contains(filter, ignoreCase = true)
            }
            contentMatched && timeMatcher(reminder)
        }
        .sortedBy { it.id }
    val target = targetSpec.orEmpty().trim().lowercase()
    return when {
        // With no target and no filters at all, only the highest-id match is returned; for
        // example, ids 3, 5 and 9 give [9].
        target.isEmpty() && filter.isEmpty() &&
            dateFilter.isNullOrBlank() && timeFilter.isNullOrBlank() -> matched.takeLast(1)
        target.isEmpty() || target == "all" -> matched
        target == "last" -> matched.takeLast(1)
        // For ids 3, 5 and 9, delete_last:2 yields [5, 9] and keep_first:1 also yields [5, 9].
        target.startsWith("delete_last:") -> matched.takeLast(parseCount(target))
        target.startsWith("keep_first:") -> matched.drop(parseCount(target))
        else -> throw IllegalArgumentException("不支持的提醒目标：$targetSpec")
    }
}

private fun reminderTimeFilter(
    dateFilter: String?,
    timeFilter: String?,
    nowMillis: Long,
    zoneId: ZoneId
): (ScheduledReminder) -> Boolean {
    val date = dateFilter.orEmpty().trim()
    val timeOfDay = timeFilter.orEmpty().trim()
    if (date.isEmpty() && timeOfDay.isEmpty()) return { true }
    if (date.isEmpty()) {
        val day = runCatching { LocalDate.parse(timeOfDay) }.getOrNull()
            ?: throw IllegalArgumentException("要删除的提醒日期无效，请重新指定")
        return {
            val local = java.time.Instant.ofEpochMilli(it.triggerAt).atZone(zoneId).toLocalDate()
            local == day
        }
    }
    // A 24-hour HH:mm value in the date slot with no time given matches that clock time on any
    // day.
    val timeOnly = Regex("^(?:[01]\\d|2[0-3]):[0-5]\\d$").matches(date)
    if (timeOnly && timeOfDay.isEmpty()) {
        val time = LocalTime.parse(date)
        return {
            val local = java.time.Instant.ofEpochMilli(it.triggerAt).atZone(zoneId)
            local.hour == time.hour && local.minute == time.minute
        }
    }
    val wanted = ReminderTimeParser.parse(date, timeOfDay.takeIf(String::isNotEmpty), null, nowMillis, zoneId, false)
        ?: throw IllegalArgumentException("要删除的提醒日期或时间无效，请重新指定")
    val expected = java.time.Instant.ofEpochMilli(wanted).atZone(zoneId)
    // Seconds and milliseconds are ignored, so only the local date, hour and minute must agree.
    return {
        val local = java.time.Instant.ofEpochMilli(it.triggerAt).atZone(zoneId)
        local.toLocalDate() == expected.toLocalDate() &&
            local.hour == expected.hour && local.minute == expected.minute
    }
}

/**
 * A count after the colon that is not a number or is negative throws, while a count above the list
 * size keeps or drops everything.
 */
private fun parseCount(target: String): Int =
    target.substringAfter(':').toIntOrNull()?.takeIf { it >= 0 }
        ?: throw IllegalArgumentException("提醒目标数量无效")

fun updateScheduledReminders(
    tasks: List<ScheduledReminder>,
    target: String?,
    transform: (ScheduledReminder) -> ScheduledReminder
): ReminderUpdateResult {
    // A blank target keeps the list in its original order with a count of zero, while any other
    // target re-sorts the result by trigger time.
    if (target.isNullOrBlank()) return ReminderUpdateResult(tasks, 0)
    val selected = selectReminders(tasks, target, null)
    val changed = selected.associateBy({ it.id }, transform)
    return ReminderUpdateResult(
        tasks.map { changed[it.id] ?: it }.sortedBy { it.triggerAt },
        changed.size
    )
}

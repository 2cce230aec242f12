/*
 * Converts server reminders into local scheduled reminders and decides when each is due. An
 * unparseable remind time becomes Long.MAX_VALUE, which isDue always rejects, and clock times
 * always use Asia/Shanghai time.
 */
package com.brinobex.elderly.general.reminder

import com.brinobex.elderly.general.api.ServerReminder
import com.brinobex.elderly.general.intent.ReminderTimeParser
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

fun ServerReminder.toScheduledReminder(owner: String): ScheduledReminder {
    val parsedTrigger = ReminderTimeParser.parseServerTime(remindAt)
    return ScheduledReminder(
        id = id,
        triggerAt = parsedTrigger ?: Long.MAX_VALUE,
        time = parsedTrigger?.let { reminderClockTime(it) }.orEmpty(),
        content = content,
        repeat = if (repeat == 0) ReminderRepeat.ONCE else ReminderRepeat.DAILY,
        kind = ScheduledReminderKind.REMINDER,
        owner = owner,
        resumeAt = ReminderTimeParser.parseServerTime(pauseExpireAt),
        status = status,
        repeatLabel = when {
            // Checked in order, so repeat 0 wins over any rule, a non-blank repeatRule wins over
            // repeatType, and an unknown type gets the generic label.
            repeat == 0 -> "不重复"
            !repeatRule.isNullOrBlank() -> repeatRule
            repeatType == "daily" -> "每天"
            repeatType == "weekly" -> "每周"
            repeatType == "monthly" -> "每月"
            repeatType == "yearly" -> "每年"
            else -> "周期提醒"
        }
    )
}

fun ScheduledReminder.isDue(now: Long): Boolean {
    // This sentinel check keeps reminders with an unparseable time from ever firing.
    if (triggerAt == Long.MAX_VALUE || triggerAt > now) return false
    // status 2 的提醒只在 resumeAt 已过且触发点不早于 resumeAt 时到期
    return status == 1 || (
        status == 2 &&
            resumeAt != null &&
            resumeAt <= now &&
            triggerAt >= resumeAt
        )
}

fun ScheduledReminder.occurrenceKey(): String {
    // Including triggerAt gives each firing of a daily reminder its own key, e.g.
    // "u1:7:1700000000000".
    return "$owner:$id:$triggerAt"
}

fun reminderClockTime(time: Long, includeSeconds: Boolean = false): String {
    val pattern = if (includeSeconds) "HH:mm:ss" else "HH:mm"
    return SimpleDateFormat(pattern, Locale.CHINA).apply {
        timeZone = TimeZone.getTimeZone("Asia/Shanghai")
    }.format(Date(time))
}

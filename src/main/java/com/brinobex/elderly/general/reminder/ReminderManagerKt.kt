/*
 * Decides whether two reminders are duplicates by comparing normalized keys. Times are cut to
 * whole seconds, content is trimmed, and the interval counts only for EVERY_N_DAYS.
 */
package com.brinobex.elderly.general.reminder

import kotlin.ranges.coerceAtLeast

// Truncates a millisecond timestamp to the whole second.
private fun normalizeSecond(triggerAt: Long): Long = triggerAt / 1000L * 1000L

private fun reminderDedupKey(
    triggerAt: Long,
    content: String,
    repeat: ReminderRepeat,
    repeatIntervalDays: Int
): ReminderDedupKey = ReminderDedupKey(
    normalizeSecond(triggerAt),
    content.trim(),
    repeat,
    if (repeat == ReminderRepeat.EVERY_N_DAYS) repeatIntervalDays.coerceAtLeast(1) else 1
)

/**
 * Example: triggers at 12_000_400 and 12_000_999 with content " Pill" and "Pill" both give
 * 12_000_000 and "Pill", so they match.
 */
fun isSameScheduledReminder(
    existing: ScheduledReminder,
    triggerAt: Long,
    content: String,
    repeat: ReminderRepeat,
    repeatIntervalDays: Int
): Boolean = reminderDedupKey(
    existing.triggerAt,
    existing.content,
    existing.repeat,
    existing.repeatIntervalDays
) == reminderDedupKey(triggerAt, content, repeat, repeatIntervalDays)

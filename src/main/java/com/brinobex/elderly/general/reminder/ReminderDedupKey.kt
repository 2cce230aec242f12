/*
 * Value key under which two scheduled reminders count as the same one.
 */
package com.brinobex.elderly.general.reminder

internal data class ReminderDedupKey(
    val triggerSecond: Long,
    val content: String,
    val repeat: ReminderRepeat,
    val repeatIntervalDays: Int
)

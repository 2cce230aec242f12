/*
 * Distinguishes alarms from ordinary reminders among locally scheduled reminders.
 */
package com.brinobex.elderly.general.reminder

/** 本地定时提醒的语义类型。 */
enum class ScheduledReminderKind {
    ALARM,
    REMINDER
}

package com.brinobex.elderly.general.reminder

/** 一次性或循环提醒的完整描述。 */
data class ScheduledReminder(
    val id: Long,
    val triggerAt: Long,
    val time: String,
    val content: String,
    val repeat: ReminderRepeat,
    val repeatIntervalDays: Int = 1,
    val kind: ScheduledReminderKind? = null,
    val owner: String? = null,
    val resumeAt: Long? = null,
    val status: Int = 1,
    val repeatLabel: String? = null
)

package com.brinobex.elderly.general.reminder

/** 更新后的提醒集合和被影响的条数。 */
data class ReminderUpdateResult(
    val tasks: List<ScheduledReminder>,
    val updatedCount: Int
)

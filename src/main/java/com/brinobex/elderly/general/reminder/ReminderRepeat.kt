/*
 * Repeat options with their display text. The seven single-day entries also carry their Calendar
 * weekday constant, which is null for the others.
 */
package com.brinobex.elderly.general.reminder

import java.util.Calendar

enum class ReminderRepeat(val displayText: String, val weekday: Int? = null) {
    ONCE("不重复"),
    DAILY("每天"),
    WORKDAY("工作日"),
    WEEKLY("每周"),
    EVERY_N_DAYS("每N天"),
    MONDAY("周一", Calendar.MONDAY),
    TUESDAY("周二", Calendar.TUESDAY),
    WEDNESDAY("周三", Calendar.WEDNESDAY),
    THURSDAY("周四", Calendar.THURSDAY),
    FRIDAY("周五", Calendar.FRIDAY),
    SATURDAY("周六", Calendar.SATURDAY),
    SUNDAY("周日", Calendar.SUNDAY);

    companion object {
        /**
         * Null or blank input gives ONCE. Any other unmatched text gives null, including the
         * display texts of WEEKLY and EVERY_N_DAYS, which have no case here.
         */
        fun fromModelValue(value: String?): ReminderRepeat? = when (value.orEmpty().trim()) {
            "" -> ONCE
            "每天" -> DAILY
            "工作日" -> WORKDAY
            "周一" -> MONDAY
            "周二" -> TUESDAY
            "周三" -> WEDNESDAY
            "周四" -> THURSDAY
            "周五" -> FRIDAY
            "周六" -> SATURDAY
            "周日" -> SUNDAY
            else -> null
        }
    }
}

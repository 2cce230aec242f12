/*
 * Holds three integer counts of reminders created, advanced and removed, each defaulting to zero.
 */
package com.brinobex.elderly.general.api

data class ReminderSyncData(
    val created: Int = 0,
    val advanced: Int = 0,
    val removed: Int = 0,
)

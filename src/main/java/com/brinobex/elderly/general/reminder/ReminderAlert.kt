/*
 * Holds what one reminder popup shows; the optional reminderId and owner let the alert queue drop
 * duplicates.
 */
package com.brinobex.elderly.general.reminder

import com.brinobex.elderly.general.api.ServerReminder

data class ReminderAlert(
    val contents: List<String>,
    val time: String,
    val repeat: String,
    val pageTitle: String,
    val reminderId: Long? = null,
    val owner: String? = null,
    val detail: ServerReminder? = null,
    val fromNotification: Boolean = false,
)

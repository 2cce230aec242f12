/*
 * Detects reminder intents in IntentData and extracts action ids. Type checks trim and lowercase,
 * so " Set_Alarm " counts as a reminder.
 */
package com.brinobex.elderly.general.intent

import com.google.gson.JsonElement
import com.brinobex.elderly.general.api.IntentData

private val REMINDER_TYPES = setOf("reminder", "set_alarm")
private val REMINDER_ID_PATTERN = Regex("[1-9][0-9]*")

private fun isReminderType(type: String?): Boolean =
    type?.trim()?.lowercase() in REMINDER_TYPES

fun IntentData.hasReminderIntent(): Boolean =
    isReminderType(intent) || actions.any { isReminderType(it.type) }

/**
 * Only primitive "id" params that are positive integers without leading zeros are kept. "12" gives
 * 12, while "012", "-3" and values beyond Long range are skipped. Duplicates are removed in
 * first-seen order.
 */
fun IntentData.reminderActionIds(): List<Long> = actions
    .filter { isReminderType(it.type) }
    .mapNotNull { action ->
        action.params?.get("id")
            ?.takeIf(JsonElement::isJsonPrimitive)
            ?.let { runCatching { it.asString }.getOrNull() }
            ?.takeIf(REMINDER_ID_PATTERN::matches)
            ?.toLongOrNull()
    }
    .distinct()

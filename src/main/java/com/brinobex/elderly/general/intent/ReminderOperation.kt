/*
 * Calls exactly one callback, chosen by the trimmed, lowercased operation, with null or blank
 * treated as "create". delete receives false for "delete" and true for "cancel_all". Unknown
 * operations return a message naming the raw operation.
 */
package com.brinobex.elderly.general.intent

import com.brinobex.elderly.general.api.ReminderSlot

fun executeReminderOperation(
    item: ReminderSlot,
    create: () -> String,
    list: () -> String,
    delete: (Boolean) -> String,
    update: () -> String
): String = when (item.operation?.trim()?.lowercase().orEmpty().ifBlank { "create" }) {
    "create" -> create()
    "delete" -> delete(false)
    "update" -> update()
    "list" -> list()
    "cancel_all" -> delete(true)
    else -> "不支持的提醒操作：${item.operation}"
}

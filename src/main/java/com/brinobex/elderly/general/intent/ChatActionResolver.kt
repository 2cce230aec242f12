/*
 * Splits one IntentData into a list of intents that each carry one action type and an empty action
 * list. With no actions, the data is returned alone, unless its intent is "reminder" in any case,
 * which yields an empty list. Reminder actions read their params as Slots. Other actions merge
 * their params over the existing slots.
 */
package com.brinobex.elderly.general.intent

import com.google.gson.Gson
import com.brinobex.elderly.general.api.IntentData
import com.brinobex.elderly.general.api.Slots

object ChatActionResolver {
  private val gson = Gson()

  fun resolve(data: IntentData, onInvalidReminder: () -> Unit = {}): List<IntentData> {
    if (data.actions.isEmpty()) {
      if (data.intent.equals("reminder", ignoreCase = true)) return emptyList()
      return listOf(data)
    }
    return data.actions.mapNotNull { action ->
      if (action.type == "reminder") {
        val slots = runCatching { gson.fromJson(action.params, Slots::class.java) }.getOrNull()
        // Required field depends on operation: "list" needs count, "cancel_all" needs removed,
        // anything else needs id. Unparseable or incomplete reminders call onInvalidReminder and
        // are dropped by mapNotNull.
        val valid = if (slots?.operation == "list") slots?.count != null else if (slots?.operation == "cancel_all") slots?.removed != null else slots?.id != null
        if (slots == null || !valid) {
          onInvalidReminder()
          null
        }
        else data.copy(action.type, slots, actions = emptyList())
      } else {
        val merged = gson.toJsonTree(data.slots ?: Slots()).asJsonObject
        // A key from the action overwrites the same key from data.slots, and deep copies keep the
        // two trees from sharing nodes.
        action.params?.entrySet()?.forEach { (k, v) -> merged.add(k, v.deepCopy()) }
        data.copy(action.type, gson.fromJson(merged, Slots::class.java), actions = emptyList())
      }
    }
  }
}

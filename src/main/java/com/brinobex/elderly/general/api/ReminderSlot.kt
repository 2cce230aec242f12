/*
 * Gson-mapped reminder fields, all nullable; remind_at and repeat_rule use snake_case keys, and
 * repeat stays a raw JsonElement so its JSON shape can vary.
 */
package com.brinobex.elderly.general.api

import com.google.gson.JsonElement
import com.google.gson.annotations.SerializedName

data class ReminderSlot(
    val operation: String? = null,
    val target: String? = null,
    val content: String? = null,
    val time: String? = null,
    @SerializedName("remind_at") val remindAt: String? = null,
    val date: String? = null,
    val repeat: JsonElement? = null,
    @SerializedName("repeat_rule") val repeatRule: String? = null,
)

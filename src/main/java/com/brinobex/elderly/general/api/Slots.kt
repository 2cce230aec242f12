/*
 * Holds the slot values that Gson reads from a JSON payload, with one nullable field per possible
 * key, so any key missing from the payload stays null and callers must check each value before
 * using it.
 */
package com.brinobex.elderly.general.api

import com.google.gson.JsonElement
import com.google.gson.annotations.SerializedName

/**
 * Every constructor parameter has a default, so Kotlin also emits a no-argument constructor that
 * Gson can use, which keeps the null defaults for missing keys. Keys in snake_case reach camelCase
 * properties through SerializedName. The repeat field stays a raw JsonElement, so it accepts any
 * JSON shape, and reminders holds a nested list of ReminderSlot objects.
 */
data class Slots(
    val id: Long? = null,
    val status: Int? = null,
    val count: Int? = null,
    val removed: Int? = null,
    @SerializedName("pause_expire_at") val pauseExpireAt: String? = null,
    val filter: String? = null,
    val operation: String? = null,
    val target: String? = null,
    val destination: String? = null,
    @SerializedName("car_type") val carType: String? = null,
    val time: String? = null,
    @SerializedName("remind_at") val remindAt: String? = null,
    val date: String? = null,
    val label: String? = null,
    val repeat: JsonElement? = null,
    @SerializedName("repeat_rule") val repeatRule: String? = null,
    val content: String? = null,
    val song: String? = null,
    val artist: String? = null,
    val mode: String? = null,
    val route: String? = null,
    val t: Int? = null,
    val origin: String? = null,
    val page: String? = null,
    val city: String? = null,
    @SerializedName("reminder_type") val reminderType: String? = null,
    // Also accepts the misspelled "contract" key.
    @SerializedName(value = "contact", alternate = ["contract"]) val contact: String? = null,
    val number: String? = null,
    val app: String? = null,
    val name: String? = null,
    val keyword: String? = null,
    val category: String? = null,
    @SerializedName("drama_name") val dramaName: String? = null,
    val platform: String? = null,
    @SerializedName("search_query") val searchQuery: String? = null,
    val title: String? = null,
    val action: String? = null,
    val symptom: String? = null,
    @SerializedName("sub_intent") val subIntent: String? = null,
    @SerializedName("activity_name") val activityName: String? = null,
    @SerializedName("activity_type") val activityType: String? = null,
    @SerializedName("gift_name") val giftName: String? = null,
    val points: String? = null,
    val type: String? = null,
    val priority: String? = null,
    val reminders: List<ReminderSlot>? = null
)

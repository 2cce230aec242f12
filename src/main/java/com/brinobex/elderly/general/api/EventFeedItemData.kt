/*
 * Holds one event or activity record as Gson reads it from JSON, with snake_case keys mapped by
 * SerializedName and nested teams parsed into EventTeamData. Every field is nullable with a null
 * default, so a key absent from the payload leaves that field null rather than failing. The two
 * attachment fields stay raw JsonElement, so a string, object or array survives untouched for
 * later interpretation.
 */
package com.brinobex.elderly.general.api

import com.google.gson.JsonElement
import com.google.gson.annotations.SerializedName

/**
 * On reading, Gson also accepts any listed alternate key for attachment and attachments, while
 * writing uses only the primary name.
 */
data class EventFeedItemData(
    val id: Int? = null,
    val kind: String? = null,
    val type: String? = null,
    val name: String? = null,
    val content: String? = null,
    @SerializedName("voice_text")
    val voiceText: String? = null,
    val img: List<String>? = null,
    val address: String? = null,
    val status: Int? = null,
    @SerializedName("publish_time")
    val publishTime: String? = null,
    @SerializedName("start_time")
    val startTime: String? = null,
    @SerializedName("end_time")
    val endTime: String? = null,
    @SerializedName("apply_starttime")
    val applyStartTime: String? = null,
    @SerializedName("apply_endtime")
    val applyEndTime: String? = null,
    val num: Int? = null,
    @SerializedName("max_num")
    val maxNum: Int? = null,
    @SerializedName("remain_num")
    val remainNum: Int? = null,
    @SerializedName("apply_status")
    val applyStatus: String? = null,
    val publisher: String? = null,
    @SerializedName("type_name")
    val typeName: String? = null,
    val participants: Int? = null,
    val joined: Boolean? = null,
    @SerializedName(value = "attachment", alternate = ["attach", "file", "annex", "rule_file"])
    val attachment: JsonElement? = null,
    @SerializedName(value = "attachments", alternate = ["files", "annexes", "rule_files"])
    val attachments: JsonElement? = null,
    val teams: List<EventTeamData>? = null,
    @SerializedName("created_at")
    val createdAt: String? = null,
    @SerializedName("week_join_count")
    val weekJoinCount: Int? = null
) {
    // Picks the first non-blank image entry and trims it, so ["", " a.jpg "] yields "a.jpg"; a
    // null, empty or all-blank list yields null.
    val coverImageUrl: String?
        get() = img?.firstOrNull { it.isNotBlank() }?.trim()
}

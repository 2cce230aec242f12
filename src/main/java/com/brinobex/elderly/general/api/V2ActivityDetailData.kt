/*
 * Carries one activity's detail as Gson parses it from JSON, with snake_case keys mapped onto
 * camelCase properties; all times stay raw strings, so any parsing of them is left to callers.
 */
package com.brinobex.elderly.general.api

import com.google.gson.annotations.SerializedName

/**
 * Every property defaults to null, so any key missing from the JSON simply stays null.
 */
data class V2ActivityDetailData(
    val id: Int? = null,
    val name: String? = null,
    val type: String? = null,
    val content: String? = null,
    @SerializedName("voice_text") val voiceText: String? = null,
    val img: List<String>? = null,
    val address: String? = null,
    val publisher: String? = null,
    @SerializedName("publish_time") val publishTime: String? = null,
    @SerializedName("start_time") val startTime: String? = null,
    @SerializedName("end_time") val endTime: String? = null,
    @SerializedName("apply_starttime") val applyStartTime: String? = null,
    @SerializedName("apply_endtime") val applyEndTime: String? = null,
    val num: Int? = null,
    @SerializedName("max_num") val maxNum: Int? = null,
    @SerializedName("remain_num") val remainNum: Int? = null,
    @SerializedName("apply_status") val applyStatus: String? = null,
    val joined: Boolean? = null,
    val status: Int? = null
)

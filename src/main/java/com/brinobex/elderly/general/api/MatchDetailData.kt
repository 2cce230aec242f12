package com.brinobex.elderly.general.api

import com.google.gson.annotations.SerializedName

/**
 * 赛事详情响应 data 字段
 */
data class MatchDetailData(
    val id: Int? = null,
    val name: String? = null,
    val cover: List<String>? = null,
    val address: String? = null,
    val content: String? = null,
    val attachments: List<String>? = null,
    val type: String? = null,
    @SerializedName("type_name")
    val typeName: String? = null,
    val participants: Int? = null,
    @SerializedName("start_time")
    val startTime: String? = null,
    @SerializedName("apply_starttime")
    val applyStartTime: String? = null,
    @SerializedName("apply_endtime")
    val applyEndTime: String? = null,
    @SerializedName("publish_time")
    val publishTime: String? = null,
    val status: Int? = null,
    val joined: Boolean? = null,
    val teams: List<EventTeamData>? = null,
    @SerializedName("team_count")
    val teamCount: Int? = null
)

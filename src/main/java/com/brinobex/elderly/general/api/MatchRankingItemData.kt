package com.brinobex.elderly.general.api

import com.google.gson.annotations.SerializedName

/**
 * 赛事排名项
 */
data class MatchRankingItemData(
    val rank: Int? = null,
    @SerializedName("team_id")
    val teamId: Int? = null,
    @SerializedName("team_name")
    val teamName: String? = null,
    val community: String? = null,
    val points: Int? = null,
    @SerializedName("is_mine")
    val isMine: Boolean? = null
)

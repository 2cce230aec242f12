package com.brinobex.elderly.general.api

import com.google.gson.annotations.SerializedName

/**
 * 赛事排名数据
 */
data class MatchRankingData(
    @SerializedName("match_id")
    val matchId: Int? = null,
    @SerializedName("match_name")
    val matchName: String? = null,
    @SerializedName("team_count")
    val teamCount: Int? = null,
    val list: List<MatchRankingItemData>? = null,
    @SerializedName("my_team")
    val myTeam: MatchRankingItemData? = null
)

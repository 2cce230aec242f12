/*
 * Holds a team's join preview as Gson parses it, mapping snake_case JSON keys onto properties; a
 * missing key leaves tid at 0 and every other field null.
 */
package com.brinobex.elderly.general.api

import com.google.gson.annotations.SerializedName

data class TeamJoinPreviewData(
    val tid: Int = 0,
    val team: String? = null,
    @SerializedName("agency_name") val agencyName: String? = null,
    @SerializedName("captain_name") val captainName: String? = null,
    @SerializedName("member_count") val memberCount: Int? = null,
    @SerializedName("match_count") val matchCount: Int? = null,
    @SerializedName("current_match") val currentMatch: TeamJoinCurrentMatchData? = null
)

/*
 * Holds a team entry that Gson reads from JSON: ID, team and captain name.
 */
package com.brinobex.elderly.general.api

import com.google.gson.annotations.SerializedName

data class TeamJoinData(
    val id: Int? = null,
    val team: String? = null,
    @SerializedName("captain_name") val captainName: String? = null
)

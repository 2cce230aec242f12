/*
 * Holds a match that Gson reads from JSON, with its name, address and its start, end and apply end
 * times kept as plain strings.
 */
package com.brinobex.elderly.general.api

import com.google.gson.annotations.SerializedName

data class TeamJoinCurrentMatchData(
    val id: Int? = null,
    val name: String? = null,
    @SerializedName("start_time") val startTime: String? = null,
    @SerializedName("end_time") val endTime: String? = null,
    val address: String? = null,
    @SerializedName("apply_endtime") val applyEndTime: String? = null
)

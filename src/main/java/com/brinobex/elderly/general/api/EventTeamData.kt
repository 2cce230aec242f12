/*
 * Holds one team from an event's teams list, with snake_case keys renamed through SerializedName
 * and every field nullable.
 */
package com.brinobex.elderly.general.api

import com.google.gson.annotations.SerializedName

data class EventTeamData(
    val id: Int? = null,
    val name: String? = null,
    @SerializedName("captain_name")
    val captainName: String? = null,
    val cover: String? = null,
    @SerializedName("ousers_count")
    val ousersCount: Int? = null
)

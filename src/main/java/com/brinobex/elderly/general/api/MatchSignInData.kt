/*
 * Carries one match sign-in record; SerializedName maps the snake_case JSON keys onto nullable
 * properties, all null by default.
 */
package com.brinobex.elderly.general.api

import com.google.gson.annotations.SerializedName

data class MatchSignInData(
    @SerializedName("match_id") val matchId: Int? = null,
    @SerializedName("match_name") val matchName: String? = null,
    @SerializedName("team_name") val teamName: String? = null,
    @SerializedName("signed_at") val signedAt: String? = null,
)

/*
 * Gson model of one match's photo set, holding a cover, photo strings, a share count and labels
 * for community and match type.
 */
package com.brinobex.elderly.general.api

import com.google.gson.annotations.SerializedName

/**
 * Community and type names accept several JSON keys; if more than one appears, Gson keeps the
 * value read last.
 */
data class V3MatchPhotoItemData(
    val id: Int? = null,
    @SerializedName("match_id") val matchId: Int? = null,
    @SerializedName("match_name") val matchName: String? = null,
    val tid: Int? = null,
    @SerializedName(value = "community_name", alternate = ["community", "city", "area_name"])
    val communityName: String? = null,
    @SerializedName(value = "type_name", alternate = ["match_type_name", "type"])
    val typeName: String? = null,
    val cover: String? = null,
    val photos: List<String>? = null,
    @SerializedName("share_count") val shareCount: Int? = null,
    @SerializedName("updated_at") val updatedAt: String? = null
)

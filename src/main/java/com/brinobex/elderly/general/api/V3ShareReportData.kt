/*
 * Carries share report fields that Gson maps from snake_case JSON keys, each defaulting to null.
 */
package com.brinobex.elderly.general.api

import com.google.gson.annotations.SerializedName

data class V3ShareReportData(
    val type: String? = null,
    val month: String? = null,
    @SerializedName("photo_id")
    val photoId: Int? = null,
    @SerializedName("share_count")
    val shareCount: Int? = null,
)

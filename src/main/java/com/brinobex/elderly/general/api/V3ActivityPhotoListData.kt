/*
 * Maps one page of activity photos from JSON via Gson; every field is nullable, so absent keys
 * simply stay null.
 */
package com.brinobex.elderly.general.api

import com.google.gson.annotations.SerializedName

data class V3ActivityPhotoListData(
    @SerializedName("latest_month") val latestMonth: String? = null,
    val total: Int? = null,
    @SerializedName("share_count") val shareCount: Int? = null,
    val page: Int? = null,
    @SerializedName("page_size") val pageSize: Int? = null,
    val items: List<V3ActivityPhotoItemData>? = null
)

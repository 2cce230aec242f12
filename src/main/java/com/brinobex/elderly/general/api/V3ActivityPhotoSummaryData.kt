/*
 * Gson model of one month's activity photo summary, sharing its item type with the paged list.
 */
package com.brinobex.elderly.general.api

import com.google.gson.annotations.SerializedName

data class V3ActivityPhotoSummaryData(
    val month: String? = null,
    val total: Int? = null,
    @SerializedName("share_count") val shareCount: Int? = null,
    val items: List<V3ActivityPhotoItemData>? = null
)

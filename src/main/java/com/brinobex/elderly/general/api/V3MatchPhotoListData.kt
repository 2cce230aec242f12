/*
 * Gson model for a paged list of match photo items, with total, page and page size.
 */
package com.brinobex.elderly.general.api

import com.google.gson.annotations.SerializedName

data class V3MatchPhotoListData(
    val total: Int? = null,
    val page: Int? = null,
    @SerializedName("page_size") val pageSize: Int? = null,
    val items: List<V3MatchPhotoItemData>? = null
)

/*
 * Unpaged match photo summary, a total and its items, parsed by Gson.
 */
package com.brinobex.elderly.general.api

data class V3MatchPhotoSummaryData(
    val total: Int? = null,
    val items: List<V3MatchPhotoItemData>? = null
)

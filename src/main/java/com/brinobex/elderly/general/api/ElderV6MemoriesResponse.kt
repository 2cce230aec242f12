/*
 * Gson fills one page of memory items with paging counters; any key absent from the JSON leaves
 * its field null.
 */
package com.brinobex.elderly.general.api

import com.google.gson.annotations.SerializedName

data class ElderV6MemoriesResponse(
    val total: Int? = null,
    val page: Int? = null,
    @SerializedName("page_size") val pageSize: Int? = null,
    val items: List<ElderV6MemoryItem>? = null,
    @SerializedName("has_more") val hasMore: Boolean? = null,
)

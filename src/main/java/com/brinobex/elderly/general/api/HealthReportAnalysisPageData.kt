/*
 * One page of analysis summaries with paging counters; currentPage and lastPage bound the page
 * range, and any counter may be null.
 */
package com.brinobex.elderly.general.api

import com.google.gson.annotations.SerializedName

data class HealthReportAnalysisPageData(
    @SerializedName("current_page")
    val currentPage: Int? = null,
    val total: Int? = null,
    @SerializedName("per_page")
    val perPage: Int? = null,
    @SerializedName("last_page")
    val lastPage: Int? = null,
    val list: List<HealthReportAnalysisListData>? = null,
)

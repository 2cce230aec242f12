/*
 * Summary row for one analysis in a paged list, carrying a subset of the full detail fields.
 */
package com.brinobex.elderly.general.api

import com.google.gson.annotations.SerializedName

/**
 * Each field stays null when its key is absent.
 */
data class HealthReportAnalysisListData(
    val id: Long? = null,
    val status: String? = null,
    @SerializedName("status_text")
    val statusText: String? = null,
    @SerializedName("fail_reason")
    val failReason: String? = null,
    val content: String? = null,
    @SerializedName("created_at")
    val createdAt: String? = null,
)

/*
 * Describes the latest report: its id, status with display text and failure reason, progress,
 * image list and creation time, all nullable.
 */
package com.brinobex.elderly.general.api

import com.google.gson.annotations.SerializedName

data class HealthDashboardLatestReportData(
    val id: Long? = null,
    val status: String? = null,
    @SerializedName("status_text")
    val statusText: String? = null,
    @SerializedName("fail_reason")
    val failReason: String? = null,
    val progress: Int? = null,
    val images: List<String>? = null,
    @SerializedName("created_at")
    val createdAt: String? = null
)

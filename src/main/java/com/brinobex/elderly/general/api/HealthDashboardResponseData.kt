/*
 * Dashboard payload; SerializedName maps snake_case JSON keys onto properties, and every field
 * defaults to null when its key is absent.
 */
package com.brinobex.elderly.general.api

import com.google.gson.annotations.SerializedName

data class HealthDashboardResponseData(
    @SerializedName("report_count") val reportCount: Int? = null,
    val indicators: HealthDashboardIndicatorsData? = null,
    val badges: List<HealthDashboardBadgeData>? = null,
    val profile: HealthDashboardProfileData? = null,
    @SerializedName("risk_tip") val riskTip: String? = null,
    @SerializedName("latest_report") val latestReport: HealthDashboardLatestReportData? = null
)

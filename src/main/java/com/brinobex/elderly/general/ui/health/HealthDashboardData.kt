/*
 * Bundles every section the health dashboard shows into one immutable value.
 */
package com.brinobex.elderly.general.ui.health

import com.brinobex.elderly.general.api.HealthDashboardLatestReportData

data class HealthDashboardData(
    val broadcast: HealthBroadcast,
    val station: HealthStation,
    val overview: HealthOverview,
    val suggestions: List<HealthSuggestion>,
    val metrics: List<HealthMetric>,
    val bodyComposition: HealthBodyComposition,
    val reportCount: Int = 0,
    val latestReport: HealthDashboardLatestReportData? = null,
)

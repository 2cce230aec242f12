/*
 * Display data for one report row, keeping its status as both an enum and text.
 */
package com.brinobex.elderly.general.ui.health.report

data class HealthReportAnalysisUiItem(
    val id: String,
    val title: String,
    val createdAt: String,
    val status: HealthReportAnalysisItemStatus,
    val statusText: String
)

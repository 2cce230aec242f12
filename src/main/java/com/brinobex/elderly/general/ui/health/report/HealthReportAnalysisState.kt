/*
 * Holds the report list screen's Mavericks state: loaded items, list status, paging counters, sort
 * choice and in-flight flags.
 */
package com.brinobex.elderly.general.ui.health.report

import com.airbnb.mvrx.MavericksState

/**
 * The defaults describe a first load: an empty list, Loading status, page 1 of 1, a zero total and
 * no message.
 */
data class HealthReportAnalysisState(
    val items: List<HealthReportAnalysisUiItem> = emptyList(),
    val status: HealthReportAnalysisListStatus = HealthReportAnalysisListStatus.Loading,
    val currentPage: Int = 1,
    val lastPage: Int = 1,
    val total: Int = 0,
    val sortState: HealthReportSortState = HealthReportSortState.Default,
    val isRefreshing: Boolean = false,
    val isSorting: Boolean = false,
    val isLoadingMore: Boolean = false,
    val message: String? = null
) : MavericksState

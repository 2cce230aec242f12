/*
 * These flags steer loadReports. isFirstPage requests page 1 and uses the first-page job.
 * keepItems keeps an existing list while loading. showRefreshIndicator sets isRefreshing, and only
 * Refresh has it.
 */
package com.brinobex.elderly.general.ui.health.report

/** 列表请求模式。 */
internal enum class HealthReportLoadMode(
    val isFirstPage: Boolean,
    val keepItems: Boolean,
    val showRefreshIndicator: Boolean
) {
    Initial(
        isFirstPage = true,
        keepItems = false,
        showRefreshIndicator = false
    ),
    Refresh(
        isFirstPage = true,
        keepItems = true,
        showRefreshIndicator = true
    ),
    More(
        isFirstPage = false,
        keepItems = true,
        showRefreshIndicator = false
    ),
    Sort(
        isFirstPage = true,
        keepItems = true,
        showRefreshIndicator = false
    )
}

/*
 * Three load states for the report detail page: loading, content or failed.
 */
package com.brinobex.elderly.general.ui.health.report

/**
 * 详情页加载状态。
 */
internal enum class HealthReportDetailStatus {
    Loading,
    Content,
    LoadFailed
}

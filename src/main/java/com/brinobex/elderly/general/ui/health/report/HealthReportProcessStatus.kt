/*
 * Backend processing stages for a report, plus an Unknown value.
 */
package com.brinobex.elderly.general.ui.health.report

/**
 * 后端处理状态。
 */
enum class HealthReportProcessStatus {
    Pending,
    Processing,
    Completed,
    Failed,
    Unknown
}

/*
 * Per-item analysis state: finished, failed, or still being analyzed.
 */
package com.brinobex.elderly.general.ui.health.report

enum class HealthReportAnalysisItemStatus {
    Completed,
    Failed,
    Analyzing
}

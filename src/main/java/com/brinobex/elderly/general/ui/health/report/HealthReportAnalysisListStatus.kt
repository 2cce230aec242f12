/*
 * States of a list screen: loading, showing content, empty, or load failure.
 */
package com.brinobex.elderly.general.ui.health.report

enum class HealthReportAnalysisListStatus {
    Loading,
    Content,
    Empty,
    LoadFailed
}

/*
 * Pairs an advice heading with its body text as one value.
 */
package com.brinobex.elderly.general.ui.health.report

data class HealthReportAdviceText(
    val title: String,
    val text: String,
)

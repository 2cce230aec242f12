package com.brinobex.elderly.general.ui.health.report

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

// Lazy list item content: renders the report card at the given index.
fun HealthReportItemContent(
    items: List<HealthReportAnalysisUiItem>,
    scale: Float,
    onReportClick: (HealthReportAnalysisUiItem) -> Unit
): @Composable LazyItemScope.(Int) -> Unit = { index ->
    val item = items[index]
    HealthReportRecordCard(
        item = item,
        scale = scale,
        onClick = { onReportClick(item) }
    )
}

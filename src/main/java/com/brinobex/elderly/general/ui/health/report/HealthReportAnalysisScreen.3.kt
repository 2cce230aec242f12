/*
 * Adds the rows of the health report screen to a lazy list, driven only by one
 * HealthReportAnalysisState snapshot. Two fixed rows always come first, then one section chosen by
 * status, then an optional trailing spinner. The scale factor multiplies most fixed heights and
 * sizes, and the click callbacks pass straight through to the row composables.
 */
package com.brinobex.elderly.general.ui.health.report

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

// Builds the lazy list items of the health report analysis screen: the upload card, the history
// header, the loading, failed and empty states, the list of report items and the bottom loading
// indicator.
private fun LazyListScope.addHealthReportAnalysisItems(
    state: HealthReportAnalysisState,
    scale: Float,
    onUploadClicked: () -> Unit,
    onSortClicked: () -> Unit,
    onReloadClicked: () -> Unit,
    onRetryClicked: (HealthReportAnalysisUiItem) -> Unit
) {
    item {
        HealthReportUploadCard(scale, onUploadClicked)
    }
    item {
        // The count shows total only when it is positive and otherwise falls back to the number of
        // loaded items, so total 0 with 5 items shows 5.
        HealthReportHistoryHeader(scale, state.total.takeIf { it > 0 } ?: state.items.size, state.sortState, onSortClicked)
    }
    // Every status other than Loading, LoadFailed and Empty reaches the else branch, which keys
    // rows by item id, so ids must be unique or the lazy list throws.
    when (state.status) {
        HealthReportAnalysisListStatus.Loading -> item {
            HealthReportStateContent(
                "体检报告加载中",
                true,
                null,
                null,
                scale,
                Modifier.fillParentMaxWidth().height(260.dp * scale)
            )
        }
        HealthReportAnalysisListStatus.LoadFailed -> item {
            HealthReportStateContent(
                "体检报告加载失败",
                false,
                "重新加载",
                onReloadClicked,
                scale,
                Modifier.fillParentMaxWidth().height(360.dp * scale)
            )
        }
        HealthReportAnalysisListStatus.Empty -> item {
            HealthReportEmptyContent(scale, Modifier.fillParentMaxWidth().height(360.dp * scale))
        }
        else -> items(state.items, key = { item -> item.id }) { item ->
            HealthReportAnalysisItem(item, scale, onRetryClicked)
        }
    }
    // The spinner is added only in Content status, so isLoadingMore is ignored while a full-height
    // state row is showing.
    if (state.status == HealthReportAnalysisListStatus.Content && state.isLoadingMore) {
        item {
            Box(
                modifier = Modifier.fillParentMaxWidth().height(52.dp * scale),
                contentAlignment = Alignment.Center
            ) {
                // Only the size scales and the stroke stays at 2dp, so scale 1.5 gives a 36dp
                // circle with a 2dp stroke.
                CircularProgressIndicator(
                    modifier = Modifier.size(24.dp * scale),
                    color = HealthReportAnalyzingColor,
                    strokeWidth = 2.dp
                )
            }
        }
    }
}

private val HealthReportAnalyzingColor = Color(0xFF0073FF)

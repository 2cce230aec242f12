/*
 * Feeds a given analysis state into the analysis content for previews, with pull-to-refresh and
 * list state that do nothing, plus a Dp scaling operator.
 */
package com.brinobex.elderly.general.ui.health.report

import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material.ExperimentalMaterialApi
import androidx.compose.material.pullrefresh.rememberPullRefreshState
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

// Renders the analysis content for previews, with every callback left empty.
@OptIn(ExperimentalMaterialApi::class)
@Composable
private fun HealthReportAnalysisPreviewContent(
    state: HealthReportAnalysisState
) {
    // The indicator follows state.isRefreshing, but pulling triggers nothing.
    val pullRefreshState = rememberPullRefreshState(
        refreshing = state.isRefreshing,
        onRefresh = {}
    )
    val listState = rememberLazyListState()
    // Arguments are positional, so their order must match the content function's parameters.
    HealthReportAnalysisContent(
        listState,
        state,
        pullRefreshState,
        {},
        {},
        {},
        {},
        {}
    )
}

/**
 * Scales the raw dp value, so 16.dp * 1.5f gives 24.dp.
 */
private operator fun Dp.times(scale: Float): Dp {
    return (value * scale).dp
}

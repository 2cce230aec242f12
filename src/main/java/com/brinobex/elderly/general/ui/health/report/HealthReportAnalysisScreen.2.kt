/*
 * Draws the health report analysis page: a top bar over a pull-to-refresh list holding the scheme
 * card, a report heading, the report card and the local history card. Every size is multiplied by
 * one scale factor taken from the available width. All data comes from the
 * HealthReportAnalysisState argument, and user actions go back out through the callbacks, so the
 * composable keeps no state of its own.
 */
package com.brinobex.elderly.general.ui.health.report

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material.ExperimentalMaterialApi
import androidx.compose.material.pullrefresh.PullRefreshIndicator
import androidx.compose.material.pullrefresh.PullRefreshState
import androidx.compose.material.pullrefresh.pullRefresh
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

private val HealthReportPageBackground = Color(0xFFF8F8F8)

private val HealthReportTextSecondary = Color(0xFF6F6F6F)

private val HealthReportAnalyzingColor = Color(0xFF0073FF)

/**
 * Must be called inside a BoxWithConstraints, because it reads maxWidth to size itself and uses
 * align to centre the column.
 */
@OptIn(ExperimentalMaterialApi::class)
@Composable
private fun BoxWithConstraintsScope.HealthReportAnalysisBoxContent(
    onBackClick: () -> Unit,
    pullRefreshState: PullRefreshState,
    listState: LazyListState,
    onToggle: () -> Unit,
    analysisState: HealthReportAnalysisState,
    onAnalyzeClick: () -> Unit,
    onHistoryClick: () -> Unit,
    onHistoryItemClick: (String) -> Unit
) {
    // 设计稿宽度为 375, 以此折算缩放系数，并限制在合理范围内。
    val scale = (maxWidth.value / 375f).coerceIn(0.86f, 1.08f)
    // Example: a width of 600dp gives a ratio of 1.6, which is clamped to 1.08, so the column is
    // capped at 405dp and centred. A width of 320dp gives about 0.853, which is raised to 0.86;
    // the cap of 322.5dp is then wider than the screen, so fillMaxSize sets the width.
    val maxContentWidth = (375f * scale).dp
    val horizontalPadding = 12.dp * scale
    Column(
        modifier = Modifier
            .fillMaxSize()
            .widthIn(max = maxContentWidth)
            .align(Alignment.TopCenter)
    ) {
        // The top bar sits outside the refresh Box, so pulling down never moves it.
        HealthReportTopBar(scale, onBackClick)
        // pullRefresh sits on the Box that wraps the LazyColumn, so it picks up the list's
        // overscroll through nested scrolling.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .pullRefresh(pullRefreshState)
                .background(HealthReportPageBackground)
        ) {
            // The 76dp scaled bottom padding keeps the last card clear of the footer text that is
            // drawn over the list's bottom edge.
            LazyColumn(
                modifier = Modifier.fillMaxSize(),
                state = listState,
                contentPadding = PaddingValues(start = horizontalPadding, top = 16.dp * scale, end = horizontalPadding, bottom = 76.dp * scale),
                verticalArrangement = Arrangement.spacedBy(16.dp * scale)
            ) {
                // Fixed item keys keep each item's identity stable, so listState's saved scroll
                // position stays on the same item across recompositions.
                item(key = "scheme") {
                    HealthSchemeCard(scale = scale, onToggle = onToggle, onAnalyzeClick = onAnalyzeClick)
                }
                item(key = "analysis_report_title") {
                    Text(
                        text = "分析报告",
                        modifier = Modifier.padding(top = 4.dp * scale),
                        color = Color(0xFF172A3B),
                        fontSize = (17f * scale).sp,
                        fontWeight = FontWeight.SemiBold
                    )
                }
                item(key = "analysis_report") {
                    ReportCard(scale = scale, status = analysisState.reportStatus, text = analysisState.reportText)
                }
                item(key = "local_history") {
                    LocalHistoryCard(
                        scale = scale,
                        history = analysisState.history,
                        onHistoryClick = onHistoryClick,
                        onHistoryItemClick = onHistoryItemClick
                    )
                }
            }
            // This text is declared after the list, so it is drawn on top of it; its 25dp bottom
            // padding is not scaled.
            Text(
                text = "——仅展示最近三年记录——",
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .padding(bottom = 25.dp),
                color = HealthReportTextSecondary,
                fontSize = (scale * 11f).sp,
                textAlign = TextAlign.Center,
                lineHeight = (scale * 18f).sp
            )
            // The indicator is declared last so it draws above both the list and the footer. Its
            // spinner follows analysisState.isRefreshing, while pullRefreshState only supplies its
            // pull distance.
            PullRefreshIndicator(
                refreshing = analysisState.isRefreshing,
                state = pullRefreshState,
                modifier = Modifier.align(Alignment.TopCenter),
                backgroundColor = Color.White,
                contentColor = HealthReportAnalyzingColor
            )
        }
    }
}

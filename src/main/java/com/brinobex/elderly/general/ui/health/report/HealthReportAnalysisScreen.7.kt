/*
 * Builds pieces of the health report analysis screen: a scalable empty-state block, a
 * sort-direction icon, and previews of the screen in its loading and empty states. Every size in
 * the pieces is multiplied by a caller-supplied scale factor, so one layout can be resized
 * uniformly.
 */
package com.brinobex.elderly.general.ui.health.report

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.brinobex.elderly.general.R

/**
 * Shared text color for both empty-state lines.
 */
private val HealthReportTextPrimary = Color(0xFF1E1E1E)

@Composable
private fun HealthReportEmptyContent(
    scale: Float,
    modifier: Modifier = Modifier,
) {
    Box(
        modifier = modifier,
        contentAlignment = Alignment.TopCenter,
    ) {
        // The top padding grows with scale, so the block sits lower on larger layouts: at scale
        // 1.5 it is 108dp.
        Column(
            modifier = Modifier.padding(top = 72.dp * scale),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // The description matches the heading text, so screen readers announce the same
            // message the image conveys.
            Image(
                painter = painterResource(R.drawable.preferential_empty),
                contentDescription = "暂无体检报告",
                modifier = Modifier.size(width = 174.dp * scale, height = 178.dp * scale),
                contentScale = ContentScale.Fit,
            )
            Spacer(modifier = Modifier.height(10.dp * scale))
            Text(
                text = "暂无体检报告",
                color = HealthReportTextPrimary,
                fontSize = (16f * scale).sp,
                lineHeight = (25f * scale).sp,
                textAlign = TextAlign.Center,
            )
            Text(
                text = "上传报告后即可查看分析记录",
                color = HealthReportTextPrimary,
                fontSize = (15f * scale).sp,
                lineHeight = (25f * scale).sp,
                textAlign = TextAlign.Center,
            )
        }
    }
}

/**
 * Shows the drawable chosen by iconRes for the given state, as a square whose side is 16dp times
 * scale.
 */
@Composable
private fun HealthReportSortIcon(
    state: HealthReportSortState,
    scale: Float,
) {
    Image(
        painter = painterResource(state.iconRes()),
        contentDescription = "排序",
        modifier = Modifier.size(16.dp * scale),
        contentScale = ContentScale.Fit,
    )
}

// Drawable shown for each sort direction.
private fun HealthReportSortState.iconRes(): Int = when (this) {
    HealthReportSortState.Default -> R.drawable.health_report_sort_none
    HealthReportSortState.Ascending -> R.drawable.health_report_sort_up_active
    HealthReportSortState.Descending -> R.drawable.health_report_sort_down_active
}

/**
 * Renders the screen's preview content with the list status set to Loading.
 */
@Preview
@Composable
private fun HealthReportAnalysisPreview() {
    HealthReportAnalysisPreviewContent(
        state = HealthReportAnalysisState(
            status = HealthReportAnalysisListStatus.Loading,
        ),
    )
}

/**
 * Same preview content with the Empty status, which exercises the empty-state layout.
 */
@Preview
@Composable
private fun HealthReportAnalysisEmptyPreview() {
    HealthReportAnalysisPreviewContent(
        state = HealthReportAnalysisState(
            status = HealthReportAnalysisListStatus.Empty,
        ),
    )
}

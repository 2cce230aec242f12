/*
 * Draws the header above a list of past health report analyses, with every size multiplied by one
 * scale factor. The title and the count share a single Text as two styled spans. The sort label
 * and its icon form one tappable Row pinned to the right edge, while the caller holds the sort
 * state and handles the click.
 */
package com.brinobex.elderly.general.ui.health.report

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.brinobex.elderly.general.ui.widget.debounceClick

private val HealthReportTextPrimary = Color(0xFF1E1E1E)
private val HealthReportTextSecondary = Color(0xFF6F6F6F)

// History header: title with record count on the left, date sort control on the right.
@Composable
private fun HealthReportHistoryHeader(
    scale: Float,
    count: Int,
    sortState: HealthReportSortState,
    onSortClick: () -> Unit
) {
    // The height is 28dp times scale, and each child is positioned by its own alignment inside
    // this Box.
    Box(Modifier.fillMaxWidth().height(28.dp * scale)) {
        Text(
            buildAnnotatedString {
                // The title uses 17sp times scale in medium weight, and the count span that
                // follows uses 16sp in the secondary grey, so a count of 5 renders as "(5)".
                withStyle(SpanStyle(HealthReportTextPrimary, (17f * scale).sp, FontWeight.Medium)) {
                    append("历史分析记录")
                }
                withStyle(SpanStyle(HealthReportTextSecondary, (16f * scale).sp, FontWeight.Normal)) {
                    append("($count)")
                }
            },
            Modifier.align(Alignment.CenterStart),
            overflow = TextOverflow.Ellipsis,
            maxLines = 1
        )
        // The whole Row, label and icon together, takes the click, and onSortClick is handed to
        // debounceClick unchanged.
        Row(
            Modifier.align(Alignment.CenterEnd).debounceClick(onClick = onSortClick),
            Arrangement.Start,
            Alignment.CenterVertically
        ) {
            Text(
                "按日期排序",
                color = Color.Black,
                fontSize = (15f * scale).sp,
                lineHeight = (22f * scale).sp,
                maxLines = 1
            )
            // At a scale of 1.2 this gap is 3.6dp.
            Spacer(Modifier.width(3.dp * scale))
            // The icon is drawn from the caller's sortState, so it changes only when the caller
            // passes a new state.
            HealthReportSortIcon(sortState, scale)
        }
    }
}

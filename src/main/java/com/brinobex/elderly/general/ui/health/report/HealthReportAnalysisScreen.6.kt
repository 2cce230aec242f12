/*
 * Renders one health report analysis record as a tappable card. The card is a fixed-height, white,
 * rounded row: creation time, title and a status line on the left, and a detail arrow on the
 * right. Every size, spacing and font size is a base value multiplied by the caller's scale, so
 * the whole card grows or shrinks as one unit. The status line maps the item's status to a
 * matching icon and colour, and shows the item's own status text unchanged.
 */
package com.brinobex.elderly.general.ui.health.report

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.brinobex.elderly.general.R
import com.brinobex.elderly.general.ui.widget.debounceClick

/**
 * Private colours used only by these composables, two for text and one per analysis status.
 */
private val HealthReportTextPrimary = Color(0xFF1E1E1E)
private val HealthReportTextSecondary = Color(0xFF6F6F6F)
private val HealthReportSuccessColor = Color(0xFF00BC6B)
private val HealthReportFailedColor = Color(0xFFDD8B0E)
private val HealthReportAnalyzingColor = Color(0xFF0073FF)

@Composable
fun HealthReportRecordCard(
    item: HealthReportAnalysisUiItem,
    scale: Float,
    onClick: () -> Unit,
) {
    // Clip comes before background so the white fill follows the rounded corners. Padding comes
    // after the click modifier, so taps on the padded edges still count. The height is fixed, e.g.
    // at scale 1.2 it is 111 × 1.2 = 133.2 dp.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height((111f * scale).dp)
            .clip(RoundedCornerShape((8f * scale).dp))
            .background(Color.White)
            .debounceClick(onClick = onClick)
            .padding(start = (16f * scale).dp, end = (10f * scale).dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The weight gives the text column all width left after the arrow, so long text is cut
        // rather than pushing the arrow off the card.
        Column(modifier = Modifier.weight(1f)) {
            // Single lines with ellipsis keep the three rows inside the fixed card height.
            Text(
                text = item.createdAt,
                color = HealthReportTextSecondary,
                fontSize = (13f * scale).sp,
                lineHeight = (20f * scale).sp,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
            Spacer(Modifier.height((8f * scale).dp))
            Text(
                text = item.title,
                color = HealthReportTextPrimary,
                fontSize = (17f * scale).sp,
                fontWeight = FontWeight.Medium,
                lineHeight = (24f * scale).sp,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
            Spacer(Modifier.height((9f * scale).dp))
            HealthReportStatusRow(
                status = item.status,
                statusText = item.statusText,
                scale = scale,
            )
        }
        // The arrow sits outside the weighted column, so it always keeps its full scaled size of
        // 38 dp × scale.
        Image(
            painter = painterResource(R.drawable.health_report_card_arrow),
            contentDescription = "详情",
            modifier = Modifier.size((38f * scale).dp),
            contentScale = ContentScale.Fit,
        )
    }
}

@Composable
private fun HealthReportStatusRow(
    status: HealthReportAnalysisItemStatus,
    statusText: String,
    scale: Float,
) {
    // Without an else branch this when must cover every status, so adding a status fails to
    // compile until it gets an icon and a colour here.
    val statusIcon = when (status) {
        HealthReportAnalysisItemStatus.Completed -> R.drawable.health_report_status_success
        HealthReportAnalysisItemStatus.Failed -> R.drawable.health_report_status_failed
        HealthReportAnalysisItemStatus.Analyzing -> R.drawable.health_report_status_loading
    }
    val statusColor = when (status) {
        HealthReportAnalysisItemStatus.Completed -> HealthReportSuccessColor
        HealthReportAnalysisItemStatus.Failed -> HealthReportFailedColor
        HealthReportAnalysisItemStatus.Analyzing -> HealthReportAnalyzingColor
    }

    Row(verticalAlignment = Alignment.CenterVertically) {
        // The icon has no content description because the status text beside it already states the
        // status for accessibility.
        Image(
            painter = painterResource(statusIcon),
            contentDescription = null,
            modifier = Modifier.size((14f * scale).dp),
            contentScale = ContentScale.Fit,
        )
        Spacer(Modifier.width((4f * scale).dp))
        // The text is coloured to match the icon and is not shortened by this composable, but it
        // is cut to one line.
        Text(
            text = statusText,
            color = statusColor,
            fontSize = (11f * scale).sp,
            lineHeight = (18f * scale).sp,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
        )
    }
}

/*
 * Draws the title elements of a health report detail screen. Every size is multiplied by one
 * shared scale factor, so a caller can enlarge the whole layout with one number. The section
 * header puts an icon beside a one-line title, and the subtitle is a separate orange line. For
 * example, a scale of 1.2 turns the default 19sp title into 22.8sp and the 22dp icon into 26.4dp.
 */
package com.brinobex.elderly.general.ui.health.report

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

private val HealthReportDetailPrimaryText = Color(0xFF1E1E1E)
private val HealthReportDetailOrange = Color(0xFFDB8400)

// Header row of a report section: an icon followed by a single-line title, both scaled by [scale].
@Composable
private fun HealthReportSectionHeader(
    iconRes: Int,
    title: String,
    scale: Float,
    titleColor: Color = HealthReportDetailPrimaryText,
    titleSize: Float = 19f,
    iconSize: Dp = 22.dp
) {
    Row(
        verticalAlignment = Alignment.CenterVertically
    ) {
        // A null content description makes accessibility services skip the icon, so the title text
        // carries the meaning.
        Image(
            painter = painterResource(iconRes),
            contentDescription = null,
            modifier = Modifier.size(iconSize * scale),
            contentScale = ContentScale.Fit
        )

        // The gap scales as well, so a scale of 1.5 gives 9dp.
        Spacer(Modifier.width(6.dp * scale))

        // Long titles are cut off with an ellipsis instead of wrapping, which keeps the header one
        // line tall.
        Text(
            text = title,
            color = titleColor,
            fontSize = (titleSize * scale).sp,
            fontWeight = FontWeight.SemiBold,
            lineHeight = (24f * scale).sp,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )
    }
}

@Composable
private fun HealthReportSubTitle(text: String, scale: Float) {
    // There is no line limit here, unlike the header title, so long subtitles wrap onto several
    // lines.
    Text(
        text = text,
        color = HealthReportDetailOrange,
        fontSize = (17f * scale).sp,
        fontWeight = FontWeight.SemiBold,
        lineHeight = (21f * scale).sp
    )
}

/*
 * Renders parts of a health report analysis detail: a numbered risk item with an orange title and
 * optional description, and a bulleted body line. Both take a scale factor that multiplies every
 * dp and sp size, so one value enlarges the whole layout evenly. Body text uses a shared dark
 * color that is visible across the module.
 */
package com.brinobex.elderly.general.ui.health.report

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Internal rather than private, so other code in this module can reuse the same body text color.
 */
internal val HealthReportDetailBodyText = Color(0xFF323232)
private val HealthReportDetailOrange = Color(0xFFDB8400)

/**
 * Draws one risk entry as a circular badge holding the index, followed by the title. With a scale
 * of 1.5, the badge is 36 dp and the text is 25.5 sp.
 */
@Composable
private fun HealthReportRiskItem(
    index: Int,
    title: String,
    description: String?,
    scale: Float,
    showBottomGap: Boolean = true
) {
    Column {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Box(
                modifier = Modifier
                    .size((24f * scale).dp)
                    .clip(CircleShape)
                    .background(Color(0xFFF69A13)),
                contentAlignment = Alignment.Center
            ) {
                Text(
                    index.toString(),
                    color = Color.White,
                    fontSize = (17f * scale).sp,
                    lineHeight = (20f * scale).sp
                )
            }
            Spacer(Modifier.width((8f * scale).dp))
            Text(
                title,
                color = HealthReportDetailOrange,
                fontSize = (17f * scale).sp,
                fontWeight = FontWeight.SemiBold,
                lineHeight = (20f * scale).sp
            )
        }
        // A description that is null, empty or only whitespace is skipped along with its 8-unit
        // spacer, so the title row comes straight before the bottom gap.
        if (!description.isNullOrBlank()) {
            Spacer(Modifier.height((8f * scale).dp))
            Text(
                description,
                color = HealthReportDetailBodyText,
                fontSize = (17f * scale).sp,
                lineHeight = (20f * scale).sp
            )
        }
        // When false, the item ends at its last text with no 12-unit trailing space.
        if (showBottomGap) {
            Spacer(Modifier.height((12f * scale).dp))
        }
    }
}

/**
 * Prefixes the text with a bullet and a space, so an empty string still shows the bullet.
 */
@Composable
private fun HealthReportBulletText(text: String, scale: Float) {
    Text(
        "• $text",
        color = HealthReportDetailBodyText,
        fontSize = (17f * scale).sp,
        lineHeight = (20f * scale).sp
    )
}

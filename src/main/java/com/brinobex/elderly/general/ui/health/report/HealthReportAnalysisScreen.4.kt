/*
 * Builds the top bar and upload-entry card for a health report analysis screen in Jetpack Compose.
 * Every dp and sp value is multiplied by a caller-supplied scale factor. The top bar forwards back
 * taps to onBackClick, and the card routes debounced taps to onClick.
 */
package com.brinobex.elderly.general.ui.health.report

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBackIosNew
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.brinobex.elderly.general.R
import com.brinobex.elderly.general.ui.widget.debounceClick

/**
 * Used for both the back icon tint and the title text so the two always match.
 */
private val HealthReportTextPrimary = Color(0xFF1E1E1E)

@Composable
private fun HealthReportTopBar(
    scale: Float,
    onBackClick: () -> Unit
) {
    // Center alignment puts the title in the middle of the bar, while the button overrides it with
    // CenterStart; at scale 1 the bar is 54dp tall.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(54.dp * scale)
            .background(Color.White),
        contentAlignment = Alignment.Center
    ) {
        // The 44dp button is larger than the 26dp icon, so the tap area extends past the glyph.
        IconButton(
            onClick = onBackClick,
            modifier = Modifier
                .align(Alignment.CenterStart)
                .size(44.dp * scale)
        ) {
            Icon(
                imageVector = Icons.Default.ArrowBackIosNew,
                contentDescription = "返回",
                modifier = Modifier.size(26.dp * scale),
                tint = HealthReportTextPrimary
            )
        }

        // maxLines = 1 stops the title from wrapping past the fixed bar height.
        Text(
            text = "体检报告分析",
            fontSize = (18f * scale).sp,
            fontWeight = FontWeight.Normal,
            color = HealthReportTextPrimary,
            lineHeight = (21f * scale).sp,
            maxLines = 1
        )
    }
}

@Composable
private fun HealthReportUploadCard(
    scale: Float,
    onClick: () -> Unit
) {
    // Height follows width at 686:170, so a 343dp-wide card is 85dp tall; the clip rounds the
    // image corners by 8dp times scale.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .aspectRatio(686f / 170f)
            .clip(RoundedCornerShape(8.dp * scale))
            .debounceClick(onClick = onClick),
        contentAlignment = Alignment.TopStart
    ) {
        // FillBounds stretches the drawable to the card, so it distorts unless it shares the
        // 686:170 ratio.
        Image(
            painter = painterResource(id = R.drawable.health_report_upload_entry),
            contentDescription = null,
            modifier = Modifier.fillMaxSize(),
            contentScale = ContentScale.FillBounds
        )
    }
}

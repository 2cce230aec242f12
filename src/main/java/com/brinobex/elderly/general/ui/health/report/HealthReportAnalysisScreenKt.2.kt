/*
 * Shows a centered status block: a spinner while loading or a placeholder image otherwise, then a
 * message, then an action button when both its label and its handler are given. Every size and
 * font is multiplied by scale, so at 1.2 the 15 sp message becomes 18 sp.
 */
package com.brinobex.elderly.general.ui.health.report

import androidx.compose.foundation.background
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.brinobex.elderly.general.R
import com.brinobex.elderly.general.ui.widget.debounceClick

private val HealthReportTextSecondary = Color(0xFF6F6F6F)
/**
 * This blue is used for both the loading spinner and the button fill, so changing it recolors
 * both.
 */
private val HealthReportAnalyzingColor = Color(0xFF0073FF)

// Report state content: a loading indicator or placeholder image,
// the message text, and an optional action button.
@Composable
private fun HealthReportStateContent(
    text: String,
    showLoading: Boolean,
    actionText: String?,
    onActionClick: (() -> Unit)?,
    scale: Float,
    modifier: Modifier = Modifier
) {
    // The Box takes its size from the caller's modifier and centers the column inside it.
    Box(
        modifier = modifier,
        contentAlignment = Alignment.Center
    ) {
        Column(
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // Exactly one of these two branches runs, and each adds its own gap before the
            // message: 14 dp after the spinner, 12 dp after the image.
            if (showLoading) {
                CircularProgressIndicator(
                    modifier = Modifier.size(24.dp * scale),
                    color = HealthReportAnalyzingColor
                )
                Spacer(modifier = Modifier.height(14.dp * scale))
            } else {
                // The height comes from the width through the aspect ratio, about 159 dp at scale
                // 1 (150 / 0.94382024), and Fit keeps the image inside that box without cropping.
                Image(
                    painter = painterResource(R.drawable.preferential_empty),
                    contentDescription = "\u4f53\u68c0\u62a5\u544a\u7f3a\u7701\u56fe",
                    modifier = Modifier
                        .width(150.dp * scale)
                        .aspectRatio(0.94382024f),
                    contentScale = ContentScale.Fit
                )
                Spacer(modifier = Modifier.height(12.dp * scale))
            }
            Text(
                text = text,
                color = HealthReportTextSecondary,
                fontSize = (scale * 15f).sp,
                textAlign = TextAlign.Center,
                lineHeight = (scale * 22f).sp
            )
            // If only one of the label or the callback is given, the button and its spacer are
            // hidden.
            if (actionText != null && onActionClick != null) {
                Spacer(modifier = Modifier.height(16.dp * scale))
                // The shape is clipped before the fill so the color follows the rounded outline; a
                // 22 dp radius is more than half of the 42 dp height, so the corners are capped at
                // 21 dp and the button becomes a full pill.
                Box(
                    modifier = Modifier
                        .width(126.dp * scale)
                        .height(42.dp * scale)
                        .clip(RoundedCornerShape(22.dp * scale))
                        .background(HealthReportAnalyzingColor)
                        .debounceClick {
                            // debounceClick's lambda calls onActionClick.
                            onActionClick()
                        },
                    contentAlignment = Alignment.Center
                ) {
                    Text(
                        text = actionText,
                        color = Color.White,
                        fontSize = (scale * 15f).sp,
                        fontWeight = FontWeight.Medium,
                        lineHeight = (21f * scale).sp
                    )
                }
            }
        }
    }
}

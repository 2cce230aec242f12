/*
 * Draws small decorative pieces for a login screen: a checkbox-style icon for the agreement and
 * gold plus-shaped sparkles. AgreementCheckIcon switches between a drawable image and an empty
 * rounded outline based on checked. BrandSparkles paints two sparkles on a Canvas through
 * drawSparkle, and every stroke uses the shared LoginGold color.
 */
package com.brinobex.elderly.general.ui.login

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import com.brinobex.elderly.general.R

/**
 * The caller's modifier sets the outer size. The checked image fills that whole box, while the
 * unchecked outline stays a fixed 17dp and is explicitly centered, overriding the box's TopStart
 * alignment.
 */
@Composable
private fun AgreementCheckIcon(
    checked: Boolean,
    modifier: Modifier = Modifier,
) {
    // The same shape is passed to both clip and border, so the outline follows the clipped
    // corners.
    val shape = RoundedCornerShape(3.dp)
    Box(
        modifier = modifier,
        contentAlignment = Alignment.TopStart,
    ) {
        if (checked) {
            Image(
                painter = painterResource(R.drawable.login_agreement_checked),
                contentDescription = "已同意",
                modifier = Modifier.fillMaxSize(),
            )
        } else {
            // Empty rounded outline shown while the agreement is unchecked.
            Box(
                modifier = Modifier
                    .size(17.dp)
                    .align(Alignment.Center)
                    .clip(shape)
                    .border(
                        width = 1.dp,
                        color = Color.White.copy(alpha = 0.72f),
                        shape = shape,
                    ),
            )
        }
    }
}

@Composable
private fun BrandSparkles(
    modifier: Modifier,
) {
    // The second sparkle is placed relative to the canvas size so it stays in the bottom-right
    // corner. For example, on a 40dp-wide canvas its center sits at x = 35dp.
    Canvas(modifier = modifier) {
        // One sparkle near the top-left corner, one near the bottom-right corner.
        drawSparkle(
            center = Offset(x = 4.dp.toPx(), y = 4.dp.toPx()),
            radius = 3.dp.toPx(),
        )
        drawSparkle(
            center = Offset(x = size.width - 5.dp.toPx(), y = size.height - 4.dp.toPx()),
            radius = 3.5.dp.toPx(),
        )
    }
}

// Draws a small plus-shaped sparkle made of a horizontal and a vertical line.
private fun DrawScope.drawSparkle(center: Offset, radius: Float) {
    // Round caps extend each arm by half the stroke width, so a 3dp-radius sparkle spans 6 + 1.4 =
    // 7.4dp.
    val strokeWidth = 1.4.dp.toPx()
    drawLine(
        color = LoginGold,
        start = Offset(center.x - radius, center.y),
        end = Offset(center.x + radius, center.y),
        strokeWidth = strokeWidth,
        cap = StrokeCap.Round,
    )
    drawLine(
        color = LoginGold,
        start = Offset(center.x, center.y - radius),
        end = Offset(center.x, center.y + radius),
        strokeWidth = strokeWidth,
        cap = StrokeCap.Round,
    )
}

private val LoginGold = Color(0xFFFFD77C)

/*
 * Draws one tappable recommendation card for the event center. A cover image fills the card, a
 * dark gradient is laid over its lower half, and a column of white text (time chip, title,
 * location) sits on top. The text column alone sets the card's height. The cover and gradient then
 * stretch to match it. Each text line is cut to one line with an ellipsis so a long value cannot
 * grow the card.
 */
package com.brinobex.elderly.general.ui.events

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.github.panpf.sketch.Sketch
import com.brinobex.elderly.general.R

/**
 * Worked example: at font scale 1, 66.sp converts to 66.dp, so the computed height is 66 + 54 =
 * 120.dp and the 140.dp floor wins; only larger font scales push it above 140.dp.
 */
@Composable
private fun EventCenterRecommendation(card: EventCenterV2Card, sketch: Sketch, onClick: () -> Unit) {
    // Grows with the font scale, but never below 140.dp.
    val cardHeight = maxOf(140.dp, with(LocalDensity.current) { 66.sp.toDp() } + 54.dp)

    // Width is fixed at 148.dp, while height comes from the Column, because matchParentSize
    // children do not take part in the Box's own measurement. A null indication means taps show no
    // ripple.
    Box(
        modifier = Modifier
            .width(148.dp)
            .clip(V2Corner)
            .background(Color(0xFFD8E5EB))
            .clickable(interactionSource = null, indication = null, onClick = onClick),
        contentAlignment = Alignment.TopStart,
    ) {
        // Sized to the Box after measurement, so the image never changes the card's size.
        EventCenterV2Cover(
            card.coverUrl,
            sketch,
            Modifier.matchParentSize(),
            R.drawable.event_center_v2_default_recommendation,
        )
        // The top 32% stays clear, then the overlay darkens toward 0.95 alpha at the bottom, so
        // the white title and location stay readable over any cover.
        Box(
            modifier = Modifier.matchParentSize().background(
                Brush.verticalGradient(
                    0f to Color.Transparent,
                    0.32f to Color.Transparent,
                    0.68f to Color.Black.copy(alpha = 0.8f),
                    1f to Color.Black.copy(alpha = 0.95f),
                ),
            ),
        )
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .height(cardHeight)
                .padding(start = 8.dp, top = 8.dp, end = 8.dp, bottom = 9.dp),
        ) {
            Text(
                text = card.recommendationTime,
                modifier = Modifier
                    .clip(RoundedCornerShape(12.dp))
                    .background(Color.Black.copy(alpha = 0.5f))
                    .padding(horizontal = 8.dp, vertical = 2.dp),
                color = Color.White,
                style = V2LabelStyle,
                maxLines = 1,
                fontSize = 14.sp,
                lineHeight = 20.sp,
                softWrap = false,
                overflow = TextOverflow.Ellipsis,
            )
            // Takes all leftover height, pushing title and location to the bottom edge, while
            // asking for at least 38.dp of gap below the time chip.
            Spacer(Modifier.weight(1f).heightIn(min = 38.dp))
            Text(
                text = card.item.title,
                color = Color.White,
                style = V2LabelStyle,
                maxLines = 1,
                fontSize = 15.sp,
                fontWeight = FontWeight.SemiBold,
                lineHeight = 22.sp,
                softWrap = false,
                overflow = TextOverflow.Ellipsis,
            )
            Spacer(Modifier.height(1.dp))
            Text(
                text = card.location,
                color = Color.White,
                style = V2LabelStyle,
                maxLines = 1,
                fontSize = 14.sp,
                lineHeight = 20.sp,
                softWrap = false,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}

/**
 * Shared shape that clips the whole card.
 */
private val V2Corner = RoundedCornerShape(12.dp)
/**
 * Sets only the font family; each Text supplies its own size, weight and line height.
 */
private val V2LabelStyle = TextStyle(fontFamily = FontFamily.SansSerif)

/*
 * Draws a full-screen translucent guide over the home screen: four arrow images, a hint image and
 * a confirm button, all placed at fixed dp positions. Nothing is composed while visible is false.
 * The mask swallows every tap, so the confirm button is the only thing that reacts, and it only
 * calls onConfirmed. Hiding the overlay afterwards is left to the caller, which must pass visible
 * = false.
 */
package com.brinobex.elderly.general.ui.home

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.brinobex.elderly.general.R

@Composable
fun HomeGuideOverlay(
    visible: Boolean,
    onConfirmed: () -> Unit,
    modifier: Modifier = Modifier
) {
    // Returning early skips the whole Box, so no mask is composed and nothing beneath is blocked
    // while hidden.
    if (!visible) return

    // The source is remembered so the same instance survives recomposition, and with indication =
    // null, tapping the mask shows no ripple.
    val maskInteractionSource = remember { MutableInteractionSource() }
    Box(
        modifier = modifier
            .fillMaxSize()
            .background(GuideMaskColor)
            // Swallows taps so the content beneath the overlay stays unreachable
            .clickable(
                interactionSource = maskInteractionSource,
                indication = null,
                onClick = {}
            ),
        contentAlignment = Alignment.TopStart
    ) {
        // The rotation of 180 degrees makes this arrow face the opposite way from the unrotated
        // one at 555.dp, with both centered horizontally.
        GuideArrow(
            modifier = Modifier
                .align(Alignment.TopCenter)
                .padding(top = 104.dp)
                .size(width = 42.dp, height = 68.dp)
                .rotate(180f)
        )
        GuideArrow(
            modifier = Modifier
                .align(Alignment.TopCenter)
                .padding(top = 555.dp)
                .size(width = 42.dp, height = 68.dp)
        )
        // The side arrows share y = 342.dp and turn 90 and 270 degrees, so they face opposite
        // ways. Rotation only changes drawing, so each still takes a 42 by 68 dp layout slot.
        // Offsets are absolute from the top-start corner and do not scale with screen width.
        GuideArrow(
            modifier = Modifier
                .align(Alignment.TopStart)
                .offset(x = 21.dp, y = 342.dp)
                .size(width = 42.dp, height = 68.dp)
                .rotate(90f)
        )
        GuideArrow(
            modifier = Modifier
                .align(Alignment.TopStart)
                .offset(x = 312.dp, y = 342.dp)
                .size(width = 42.dp, height = 68.dp)
                .rotate(270f)
        )

        // The hint spans 372 to 496 dp from the top, sitting between the two vertical arrows.
        Image(
            painter = painterResource(id = R.drawable.ic_guide_hint),
            contentDescription = null,
            modifier = Modifier
                .align(Alignment.TopCenter)
                .padding(top = 372.dp)
                .size(width = 202.dp, height = 124.dp)
        )

        // The padding comes before the button's fillMaxWidth, so the button's width is the
        // parent's width minus 32.dp, and it sits 84.dp above the bottom edge.
        GuideConfirmButton(
            onConfirmed = onConfirmed,
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .padding(horizontal = 16.dp, vertical = 84.dp)
        )
    }
}

@Composable
private fun GuideArrow(modifier: Modifier = Modifier) {
    Image(
        painter = painterResource(id = R.drawable.ic_guide_arrow),
        contentDescription = null,
        modifier = modifier
    )
}

@Composable
private fun GuideConfirmButton(
    onConfirmed: () -> Unit,
    modifier: Modifier = Modifier
) {
    // One shape serves both the shadow and the gradient so their outlines match. A radius of 28.dp
    // exceeds half of the 55.dp height, so the corner is clamped and the ends become fully round.
    val shape = RoundedCornerShape(28.dp)
    val interactionSource = remember { MutableInteractionSource() }

    // The shadow is applied before the background so it draws beneath the gradient. Clickable
    // comes last, so the whole 55.dp box is the tap target.
    Box(
        modifier = modifier
            .fillMaxWidth()
            .height(55.dp)
            .shadow(
                elevation = 5.dp,
                shape = shape,
                ambientColor = GuideButtonShadowColor,
                spotColor = GuideButtonShadowColor
            )
            .background(
                brush = Brush.horizontalGradient(
                    colors = listOf(
                        Color(0xFFFFB966),
                        Color(0xFFFF8844)
                    )
                ),
                shape = shape
            )
            .clickable(
                interactionSource = interactionSource,
                indication = null,
                onClick = onConfirmed
            ),
        contentAlignment = Alignment.Center
    ) {
        Text(
            text = stringResource(R.string.home_guide_confirm),
            color = Color.White,
            fontSize = 28.sp,
            fontWeight = FontWeight.SemiBold,
            lineHeight = 28.5.sp,
            letterSpacing = 1.14.sp
        )
    }
}

/**
 * The alpha byte 0x99 (153 of 255, about 60 percent) keeps the screen below faintly visible. The
 * shadow's 0x61 is about 38 percent.
 */
private val GuideMaskColor = Color(0x99D9D9D9)
private val GuideButtonShadowColor = Color(0x61FFB52E)

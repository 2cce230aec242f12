/*
 * Draws a fixed-height, pill-shaped tap target with a caller-supplied brush fill, an optional
 * one-dp outline and a centred bold label; the caller sets its width through modifier.
 */
package com.brinobex.elderly.general.ui.aifamily.component

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun AiFamilyActionButton(
    text: String,
    background: Brush,
    textColor: Color,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    borderColor: Color? = null
) {
    // One shape is shared by the fill and the outline, so the border follows the same 36 dp
    // corners as the background.
    val shape = RoundedCornerShape(36.dp)
    // When enabled is false, the clickable ignores taps but nothing here changes the look, so a
    // disabled state must come through the brush and text colour passed in.
    Box(
        modifier = modifier
            .height(56.dp)
            .background(background, shape)
            .then(
                if (borderColor == null) {
                    Modifier
                } else {
                    Modifier.border(1.dp, borderColor, shape)
                }
            )
            .clickable(enabled = enabled, onClick = onClick),
        contentAlignment = Alignment.Center
    ) {
        Text(
            text = text,
            color = textColor,
            fontSize = 18.sp,
            fontWeight = FontWeight.Bold,
            letterSpacing = 0.36.sp,
            lineHeight = 27.sp
        )
    }
}

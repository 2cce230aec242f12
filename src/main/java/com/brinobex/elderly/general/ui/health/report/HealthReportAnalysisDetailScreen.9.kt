/*
 * Two private Compose building blocks for a health report analysis detail screen: an advice card
 * with an icon, a colored title and body text, and a full-screen image preview dialog. Every size
 * in the card is a base dp or sp value multiplied by the caller's scale factor, so the whole card
 * grows or shrinks together. The preview dialog pages through a list of image strings, starting at
 * a given page, and closes on any tap or dismiss request.
 */
package com.brinobex.elderly.general.ui.health.report

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

/**
 * Fully opaque dark grey used for the card body text, while the title takes the caller's color.
 */
private val HealthReportDetailBodyText = Color(0xFF323232)

/**
 * All dimensions scale linearly: scale 1.5 gives a 228dp minimum height, 12dp corners, 24dp
 * padding, a 42dp icon and a 28.5sp title.
 */
@Composable
private fun HealthReportAdviceItem(
    iconRes: Int,
    title: String,
    titleColor: Color,
    backgroundColor: Color,
    text: String,
    scale: Float,
) {
    // The clip comes before the background so the fill gets rounded corners, and the padding comes
    // after it so the padded area is colored too; heightIn sets a minimum height only, so longer
    // text still grows the card.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = (152f * scale).dp)
            .clip(RoundedCornerShape((8f * scale).dp))
            .background(backgroundColor)
            .padding((16f * scale).dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
            // The icon has no content description because the title text next to it carries the
            // meaning.
            Image(
                painter = painterResource(iconRes),
                contentDescription = null,
                modifier = Modifier.size((28f * scale).dp),
                contentScale = ContentScale.Fit,
            )
            Spacer(modifier = Modifier.width((8f * scale).dp))
            Text(
                text = title,
                color = titleColor,
                fontSize = (19f * scale).sp,
                fontWeight = FontWeight.SemiBold,
                lineHeight = (21f * scale).sp,
            )
        }
        Spacer(modifier = Modifier.height((12f * scale).dp))
        // The body shares the title's 21 times scale line height, although its font is smaller.
        Text(
            text = text,
            color = HealthReportDetailBodyText,
            fontSize = (17f * scale).sp,
            lineHeight = (21f * scale).sp,
        )
    }
}

@Composable
private fun HealthReportImagePreviewDialog(
    images: List<String>,
    initialPage: Int,
    onDismiss: () -> Unit,
) {
    // Turning off the platform default width lets the dialog span the full screen instead of the
    // narrower platform dialog width.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(usePlatformDefaultWidth = false),
    ) {
        // The page count lambda reads images.size, so an empty list yields no pages.
        HorizontalPager(
            state = rememberPagerState(initialPage = initialPage) { images.size },
            modifier = Modifier
                .fillMaxSize()
                .background(Color.Black),
        ) { pageIndex ->
            // Tapping anywhere on a page closes the preview
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .pointerInput(onDismiss) {
                        // pointerInput is keyed on onDismiss, which restarts the detector when a
                        // new callback arrives, so a tap never calls a stale lambda.
                        detectTapGestures(onTap = { onDismiss() })
                    },
                contentAlignment = Alignment.Center,
            ) {
            }
        }
    }
}

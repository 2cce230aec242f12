/*
 * Draws a fixed-height top bar where a clickable back image sits at the start edge and the title
 * is stacked over it, centered across the full width. All sizes come from four private integer
 * constants, which centeredTitleTopBarLayoutValues also exposes. The bar keeps no state and only
 * calls onBackClick.
 */
package com.brinobex.elderly.general.ui.common

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.brinobex.elderly.general.R

/**
 * Order is fixed: bar height, navigation size, title font size, title line height, so index 0 and
 * index 1 both give 44.
 */
internal fun centeredTitleTopBarLayoutValues(): IntArray = intArrayOf(
    CenteredTitleTopBarHeightDp,
    CenteredTitleTopBarNavigationSizeDp,
    CenteredTitleTopBarTitleSp,
    CenteredTitleTopBarTitleLineHeightSp,
)

@Composable
fun CenteredTitleTopBar(
    title: String,
    onBackClick: () -> Unit,
    titleColor: Color,
    modifier: Modifier = Modifier,
    titleModifier: Modifier = Modifier,
    backgroundColor: Color = Color.Transparent,
    titleMaxLines: Int = Int.MAX_VALUE,
) {
    // Box stacks its children, so the title centers on the whole bar width and not on the space
    // beside the 44 dp arrow.
    Box(
        modifier = modifier
            .fillMaxWidth()
            .height(CenteredTitleTopBarHeightDp.dp)
            .background(backgroundColor),
    ) {
        Image(
            painter = painterResource(R.drawable.activity_registration_back),
            contentDescription = "\u8fd4\u56de",
            contentScale = ContentScale.Fit,
            modifier = Modifier
                .align(Alignment.CenterStart)
                .size(CenteredTitleTopBarNavigationSizeDp.dp)
                .clickable(onClick = onBackClick),
        )
        // titleModifier is chained after align, so callers can add padding or width limits and
        // keep the centering; the ellipsis only shows once titleMaxLines is below its unbounded
        // default.
        Text(
            text = title,
            modifier = Modifier
                .align(Alignment.Center)
                .then(titleModifier),
            color = titleColor,
            fontSize = CenteredTitleTopBarTitleSp.sp,
            lineHeight = CenteredTitleTopBarTitleLineHeightSp.sp,
            fontWeight = FontWeight.Normal,
            maxLines = titleMaxLines,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

private const val CenteredTitleTopBarHeightDp = 44
private const val CenteredTitleTopBarNavigationSizeDp = 44
private const val CenteredTitleTopBarTitleSp = 18
private const val CenteredTitleTopBarTitleLineHeightSp = 21

/*
 * Bundles three Float scale factors with three Dp insets as one immutable value with data-class
 * equality and copy, and works them out for a design frame inside a BoxWithConstraints.
 */
package com.brinobex.elderly.general.ui.common

import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.Dp

internal data class DesignScreenAdaptation(
    val widthScale: Float,
    val heightScale: Float,
    val contentScale: Float,
    val horizontalInset: Dp,
    val verticalInset: Dp,
    val navigationBottomPadding: Dp,
)

/**
 * Scales a design frame to the box this is called in: widthScale and heightScale are the box's
 * width and height over the design's, and contentScale is the smaller of the two, so content
 * scaled by it fits both ways. The insets centre the frame scaled by contentScale in the box, and
 * navigationBottomPadding is the navigation bar's height.
 */
@Composable
internal fun BoxWithConstraintsScope.rememberDesignScreenAdaptation(
    designWidth: Dp,
    designHeight: Dp,
): DesignScreenAdaptation {
    val navigationBottomPadding = WindowInsets.navigationBars.asPaddingValues().calculateBottomPadding()
    return remember(maxWidth, maxHeight, designWidth, designHeight, navigationBottomPadding) {
        val widthScale = maxWidth / designWidth
        val heightScale = maxHeight / designHeight
        val contentScale = minOf(widthScale, heightScale)
        DesignScreenAdaptation(
            widthScale = widthScale,
            heightScale = heightScale,
            contentScale = contentScale,
            horizontalInset = (maxWidth - designWidth * contentScale) / 2,
            verticalInset = (maxHeight - designHeight * contentScale) / 2,
            navigationBottomPadding = navigationBottomPadding,
        )
    }
}

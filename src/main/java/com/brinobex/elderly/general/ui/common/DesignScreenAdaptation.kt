/*
 * Bundles three Float scale factors with three Dp insets as one immutable value with data-class
 * equality and copy.
 */
package com.brinobex.elderly.general.ui.common

import androidx.compose.ui.unit.Dp

internal data class DesignScreenAdaptation(
    val widthScale: Float,
    val heightScale: Float,
    val contentScale: Float,
    val horizontalInset: Dp,
    val verticalInset: Dp,
    val navigationBottomPadding: Dp,
)

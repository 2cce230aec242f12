/*
 * Bundles the drawable icon, title colour and background colour that style one advice item.
 */
package com.brinobex.elderly.general.ui.health.report

import androidx.annotation.DrawableRes
import androidx.compose.ui.graphics.Color

internal data class HealthReportAdviceStyle(
    @DrawableRes val iconRes: Int,
    val titleColor: Color,
    val backgroundColor: Color,
)

/*
 * Keeps one shared composable lambda that draws the back-arrow icon at a fixed 22 dp, with a label
 * for accessibility services.
 */
package com.brinobex.elderly.general.ui.health.report

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBackIosNew
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal object ComposableSingletons_HealthReportAnalysisDetailScreenKt {

    /**
     * Held as a val, so every caller reuses this single lambda instance.
     */
    internal val backArrowIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.ArrowBackIosNew,
            contentDescription = "返回",
            modifier = Modifier.size(22.dp),
            tint = HealthReportDetailBodyText,
        )
    }
}

/*
 * Renders one grid cell by index: looks up the image in items and passes it to
 * HealthReportUploadImageItem with its one-based number and the images count.
 */
package com.brinobex.elderly.general.ui.health.report

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable

private class HealthReportUploadGridItemContent(
    private val items: List<HealthReportUploadImage>,
    private val images: List<HealthReportUploadImage>,
    private val scale: Float,
    private val onRemoveClick: (String) -> Unit,
    private val onRetryClick: (String) -> Unit,
    private val onMove: (Int, Int) -> Unit
) {
    @Composable
    operator fun invoke(scope: LazyGridItemScope, index: Int) {
        val image = items[index]
        HealthReportUploadImageItem(
            image = image,
            number = index + 1,
            index = index,
            itemCount = images.size,
            scale = scale,
            onRemoveClick = { onRemoveClick(image.uri) },
            onRetryClick = { onRetryClick(image.uri) },
            onMove = onMove
        )
    }
}

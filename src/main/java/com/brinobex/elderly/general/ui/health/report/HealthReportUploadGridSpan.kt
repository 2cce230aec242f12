/*
 * Adapts a span function taking the grid span scope, index and image into the (scope, index) form,
 * fetching the image from items by index.
 */
package com.brinobex.elderly.general.ui.health.report

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

private class HealthReportUploadGridSpan(
    private val span: (LazyGridItemSpanScope, Int, HealthReportUploadImage) -> GridItemSpan,
    private val items: List<HealthReportUploadImage>
) : (LazyGridItemSpanScope, Int) -> GridItemSpan
    {
        override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan =
            span(scope, index, items[index])
    }

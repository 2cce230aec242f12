/*
 * Adapts a key function taking (index, image) into an index-only one by looking up items[index].
 */
package com.brinobex.elderly.general.ui.health.report

private class HealthReportUploadGridKey(
    private val key: (Int, HealthReportUploadImage) -> Any,
    private val items: List<HealthReportUploadImage>
) : (Int) -> Any
    {
        override fun invoke(index: Int): Any =
            key(index, items[index])
    }

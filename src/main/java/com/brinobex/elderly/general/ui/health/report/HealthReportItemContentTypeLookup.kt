/*
 * Looks up content types by index through the supplied function; null results are allowed, and
 * out-of-range indexes throw.
 */
package com.brinobex.elderly.general.ui.health.report

// Maps a lazy list index to the content type of the item at that index.
class HealthReportItemContentTypeLookup(
    private val contentType: (HealthReportAnalysisUiItem) -> Any?,
    private val items: List<HealthReportAnalysisUiItem>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}

/*
 * Looks up keys by index through the supplied key function; an index outside items throws.
 */
package com.brinobex.elderly.general.ui.health.report

// Maps a lazy list index to the key of the item at that index.
class HealthReportItemKeyLookup(
    private val key: (HealthReportAnalysisUiItem) -> Any,
    private val items: List<HealthReportAnalysisUiItem>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}

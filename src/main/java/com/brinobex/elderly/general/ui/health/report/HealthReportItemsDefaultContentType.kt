/*
 * Gives every report item a null content type, so all share one.
 */
package com.brinobex.elderly.general.ui.health.report

object HealthReportItemsDefaultContentType : (HealthReportAnalysisUiItem) -> Void? {
    override fun invoke(item: HealthReportAnalysisUiItem): Void? = null
}

/*
 * Returns null content type for every index within items.
 */
package com.brinobex.elderly.general.ui.health.report

private class HealthReportUploadGridContentType(
    private val items: List<HealthReportUploadImage>
) : (Int) -> Any?
{
    override fun invoke(index: Int): Any? =
        items[index].let { null }
}

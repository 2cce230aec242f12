/*
 * Adapts a per-item content-type function to the index-based form; an index outside items throws.
 */
package com.brinobex.elderly.general.ui.timerecord

private class TimeRecordItemContentType(
    private val contentType: (Any) -> Any?,
    private val items: List<Any>,
) : (@ParameterName("index") Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}

/*
 * Adapts a per-item key function to the index-based form by reading items[index].
 */
package com.brinobex.elderly.general.ui.timerecord

private class TimeRecordItemKey(
    private val key: (Any) -> Any,
    private val items: List<Any>,
) : (@ParameterName("index") Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}

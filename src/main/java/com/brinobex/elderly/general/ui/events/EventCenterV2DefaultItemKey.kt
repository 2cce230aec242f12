/*
 * Applies key to the item at the given index.
 */
package com.brinobex.elderly.general.ui.events

class EventCenterV2DefaultItemKey(
    private val key: (Any) -> Any,
    private val items: List<Any>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}

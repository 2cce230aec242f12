/*
 * Applies contentType to the item at the given index, yielding its content type.
 */
package com.brinobex.elderly.general.ui.events

class EventCenterV2DefaultContentType(
    private val contentType: (Any) -> Any,
    private val items: List<Any>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = contentType(items[index])
}

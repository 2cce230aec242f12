/*
 * Turns a list index into a content type by applying contentType to the item at that index.
 */
package com.brinobex.elderly.general.ui.events

class EventCenterV2ItemContentType(
    private val contentType: (Any) -> Any,
    private val items: List<Any>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = contentType(items[index])
}

/*
 * Turns a per-attachment content-type function into a lookup by position in items.
 */
package com.brinobex.elderly.general.ui.events

class MatchAttachmentTypeLookup(
    private val contentType: (MatchAttachmentItem) -> Any?,
    private val items: List<MatchAttachmentItem>
) : (Int) -> Any? {
    override fun invoke(itemIndex: Int): Any? = contentType(items[itemIndex])
}

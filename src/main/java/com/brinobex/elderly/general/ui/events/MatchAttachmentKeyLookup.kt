/*
 * Adapts a per-attachment key function into a lookup by position in items.
 */
package com.brinobex.elderly.general.ui.events

class MatchAttachmentKeyLookup(
    private val key: (MatchAttachmentItem) -> Any?,
    private val items: List<MatchAttachmentItem>
) : (Int) -> Any? {
    override fun invoke(itemIndex: Int): Any? = key(items[itemIndex])
}

/*
 * Turns the per-message key function into an index lookup, and an out-of-range index throws.
 */
package com.brinobex.elderly.general.ui.voicecall

import com.brinobex.elderly.multimodal.ConversationMessage

internal class ItemKeyAt(
    private val key: (Any) -> Any,
    private val items: List<ConversationMessage>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}

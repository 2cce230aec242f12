/*
 * Turns the per-message content-type function into an index lookup whose result may be null.
 */
package com.brinobex.elderly.general.ui.voicecall

import com.brinobex.elderly.multimodal.ConversationMessage

internal class ContentTypeAt(
    private val contentType: (Any) -> Any?,
    private val items: List<ConversationMessage>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}

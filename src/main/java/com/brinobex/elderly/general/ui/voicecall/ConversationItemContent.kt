/*
 * Renders the message at a given index as a conversation line, matching the shape of a lazy-list
 * item lambda.
 */
package com.brinobex.elderly.general.ui.voicecall

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.brinobex.elderly.multimodal.ConversationMessage

internal class ConversationItemContent(
    private val items: List<ConversationMessage>,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        ConversationLine(items[index])
    }
}

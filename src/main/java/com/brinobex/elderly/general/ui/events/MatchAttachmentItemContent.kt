/*
 * Renders one attachment row of a lazy list by index and draws a light grey divider below every
 * row except the last.
 */
package com.brinobex.elderly.general.ui.events

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

class MatchAttachmentItemContent(
    private val items: List<MatchAttachmentItem>,
    private val onAttachmentClick: (MatchAttachmentItem) -> Unit,
    private val attachments: List<MatchAttachmentItem>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, itemIndex: Int) {
        val attachment = items[itemIndex]
        MatchAttachmentListItem(
            attachment,
            { onAttachmentClick(attachment) }
        )
        // Compares by position, so only the row at the last index gets no divider.
        if (itemIndex != attachments.lastIndex) {
            HorizontalDivider(color = Color(0xFFEDEDED), thickness = 1.dp)
        }
    }
}

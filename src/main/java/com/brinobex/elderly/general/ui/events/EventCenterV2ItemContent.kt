/*
 * Draws one card of a lazy list: it looks the card up by index, pads it, and renders it with
 * EventCenterV2EventCard. A tap on the card always reports card.item through onItemClick. The
 * action button routes by card.action, so onItemActionClick only ever receives cards whose action
 * is not Detail.
 */
package com.brinobex.elderly.general.ui.events

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.github.panpf.sketch.Sketch

class EventCenterV2ItemContent(
    private val items: List<EventCenterV2Card>,
    private val sketch: Sketch,
    private val onItemClick: (EventCenterItem) -> Unit,
    private val onItemActionClick: (EventCenterV2Card) -> Unit
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(
        scope: LazyItemScope,
        index: Int
    ) {
        // The index comes from the lazy list and must lie within items, or this throws.
        val card = items[index]
        // 16 dp on each side and 12 dp below keep stacked cards apart.
        Box(
            modifier = Modifier
                .padding(horizontal = 16.dp)
                .padding(bottom = 12.dp)
        ) {
            EventCenterV2EventCard(
                card = card,
                sketch = sketch,
                onClick = {
                    onItemClick(card.item)
                },
                onAction = {
                    // A "Detail" action opens the item itself; any other action is handled separately
                    when (card.action) {
                        EventCenterV2Action.Detail -> onItemClick(card.item)
                        else -> onItemActionClick(card)
                    }
                }
            )
        }
    }
}

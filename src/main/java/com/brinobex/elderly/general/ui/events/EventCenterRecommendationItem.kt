/*
 * Draws the card at a lazy-list index as an EventCenterRecommendation, with no padding or action
 * handling. A tap reports the card's item through onItemClick.
 */
package com.brinobex.elderly.general.ui.events

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.github.panpf.sketch.Sketch

class EventCenterRecommendationItem(
    private val items: List<EventCenterV2Card>,
    private val sketch: Sketch,
    private val onItemClick: (EventCenterItem) -> Unit
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(
        scope: LazyItemScope,
        index: Int
    ) {
        // Throws if the index is outside items.
        val card = items[index]
        EventCenterRecommendation(
            card = card,
            sketch = sketch,
            onClick = { onItemClick(card.item) }
        )
    }
}

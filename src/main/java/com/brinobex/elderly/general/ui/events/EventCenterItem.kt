/*
 * Pairs one feed entry with the id, type and title used to list it.
 */
package com.brinobex.elderly.general.ui.events

import com.brinobex.elderly.general.api.EventFeedItemData

data class EventCenterItem(
    val id: Int,
    val type: EventCenterItemType,
    val title: String,
    val source: EventFeedItemData
)

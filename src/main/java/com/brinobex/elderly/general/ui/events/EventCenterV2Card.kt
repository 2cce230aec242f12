/*
 * Wraps an item with ready-made display texts and one action, while the key, cover and location
 * are read from the item each time.
 */
package com.brinobex.elderly.general.ui.events

data class EventCenterV2Card(
    val item: EventCenterItem,
    val status: EventCenterV2Status,
    val typeText: String,
    val startText: String,
    val recommendationTime: String,
    val participationText: String,
    val action: EventCenterV2Action,
    val actionText: String
) {
    /**
     * Puts the type before the id, so a match and an activity that share an id still differ, e.g.
     * "Match:7" vs "Activity:7".
     */
    val key: String get() = "${item.type}:${item.id}"
    val coverUrl: String? get() = item.source.coverImageUrl
    /**
     * A null, empty or blank address all fall back to the same placeholder; otherwise the address
     * is shown trimmed.
     */
    val location: String get() = item.source.address?.trim()?.ifBlank { "地点待定" } ?: "地点待定"
}

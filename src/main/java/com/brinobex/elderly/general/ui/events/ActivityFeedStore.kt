/*
 * Process-wide in-memory cache of feed items, indexed by numeric id and also by normalized kind
 * plus id, so later screens can look up items put earlier.
 */
package com.brinobex.elderly.general.ui.events

import com.brinobex.elderly.general.api.EventFeedItemData

object ActivityFeedStore {
    private val items = mutableMapOf<Int, EventFeedItemData>()
    private val typedItems = mutableMapOf<String, EventFeedItemData>()

    fun put(item: EventFeedItemData) {
        // Items without an id are dropped entirely.
        val id = item.id ?: return
        items[id] = item
        // Trimming and lowercasing make " Event " and "event" share the key "event:7". An item
        // with a blank kind is stored only by id, and a later put with the same id overwrites it.
        val kind = item.kind?.trim()?.lowercase().orEmpty()
        if (kind.isNotEmpty()) typedItems["$kind:$id"] = item
    }

    fun putAll(feed: List<EventFeedItemData>) {
        feed.forEach { put(it) }
    }

    fun get(activityId: Int): EventFeedItemData? = items[activityId]

    /**
     * 先按类型和编号查找；找不到时，仅在按编号存的数据类型相符时返回。
     */
    fun get(itemId: Int, kind: String): EventFeedItemData? {
        val key = kind.trim().lowercase()
        return typedItems["$key:$itemId"]
            ?: items[itemId]?.takeIf { it.kind.equals(kind, ignoreCase = true) }
    }
}

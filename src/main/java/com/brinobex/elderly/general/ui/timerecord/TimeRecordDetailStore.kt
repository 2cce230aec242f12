/*
 * Keeps time-record items in memory under random UUID keys, so a detail route can carry a short key
 * instead of the item.
 */
package com.brinobex.elderly.general.ui.timerecord

import com.brinobex.elderly.general.api.ElderV6MemoryItem
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

object TimeRecordDetailStore {
    private val items = ConcurrentHashMap<String, ElderV6MemoryItem>()

    fun put(item: ElderV6MemoryItem): String {
        val key = UUID.randomUUID().toString()
        items[key] = item
        return key
    }

    /**
     * A null or unknown key returns null.
     */
    fun get(key: String?): ElderV6MemoryItem? {
        return key?.let(items::get)
    }
}

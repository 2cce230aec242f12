/*
 * Maps an index into the channel-to-ID entries to key(items[index]); indices must stay within
 * items.
 */
package com.brinobex.elderly.general.ui.debug

import com.brinobex.elderly.general.push.VendorPushChannel

class DebugPushIdsKey(
    private val key: (Map.Entry<VendorPushChannel, String>) -> Any,
    private val items: List<Map.Entry<VendorPushChannel, String>>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}

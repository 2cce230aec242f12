/*
 * Maps an index to contentType(items[index]) over channel-to-ID entries; indices outside the list
 * throw.
 */
package com.brinobex.elderly.general.ui.debug

import com.brinobex.elderly.general.push.VendorPushChannel

class DebugPushIdsContentType(
    private val contentType: (Map.Entry<VendorPushChannel, String>) -> Any,
    private val items: List<Map.Entry<VendorPushChannel, String>>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = contentType(items[index])
}

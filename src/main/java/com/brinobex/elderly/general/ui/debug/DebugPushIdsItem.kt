/*
 * Renders one lazy-list row per index by looking up the channel-to-ID entry and passing the
 * channel's idLabel and its ID string to PushIdCard; the index must lie within items.
 */
package com.brinobex.elderly.general.ui.debug

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.brinobex.elderly.general.push.VendorPushChannel

class DebugPushIdsItem(
    private val items: List<Map.Entry<VendorPushChannel, String>>,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val entry = items[index]
        PushIdCard(entry.key.idLabel, entry.value)
    }
}

/*
 * Renders one lazy-list row per index by drawing that item's card; tapping the card writes the
 * item into the shared selectedItem state, which recomposes whatever reads it.
 */
package com.brinobex.elderly.general.ui.debug

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

class DebugMmkvItemContent(
    private val items: List<MmkvDebugItem>,
    private val selectedItem: MutableState<MmkvDebugItem?>,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val item = items[index]
        // Click handler is kept across recompositions until the item changes
        val onClick = remember(item) { { selectedItem.value = item } }
        MmkvItemCard(item, onClick)
    }
}

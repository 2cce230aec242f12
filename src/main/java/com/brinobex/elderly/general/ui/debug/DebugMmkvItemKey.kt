/*
 * Maps a list index to key(items[index]); an out-of-range index throws.
 */
package com.brinobex.elderly.general.ui.debug

class DebugMmkvItemKey(
    private val key: (MmkvDebugItem) -> Any,
    private val items: List<MmkvDebugItem>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}

/*
 * Maps a list index to the key computed for the item at that index.
 */
package com.brinobex.elderly.general.ui.toolbox

internal class ToolboxItemKey(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>
) : Function1<Int, Any?> {
    override fun invoke(index: Int) = key(items[index])
}

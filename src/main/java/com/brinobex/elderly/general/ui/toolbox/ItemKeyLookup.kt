/*
 * Turns a key function for items into a lookup by index over a fixed list.
 */
package com.brinobex.elderly.general.ui.toolbox

private class ItemKeyLookup(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}

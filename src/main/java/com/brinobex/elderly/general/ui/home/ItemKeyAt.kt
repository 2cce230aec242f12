/*
 * Turns an item-based key function into an index-based one by looking up the item at that index.
 */
package com.brinobex.elderly.general.ui.home

internal class ItemKeyAt(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override operator fun invoke(index: Int): Any? = key(items[index])
}

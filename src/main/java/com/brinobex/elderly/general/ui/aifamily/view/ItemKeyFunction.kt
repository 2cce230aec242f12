/*
 * Turns an index-and-item key lambda into a per-index key lookup over a fixed list.
 */
package com.brinobex.elderly.general.ui.aifamily.view

class ItemKeyFunction(
    private val key: (Int, Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? = key(i, items[i])
}

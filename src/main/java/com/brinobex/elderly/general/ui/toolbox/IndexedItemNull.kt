/*
 * Lookup by index that always yields null for every item in the list, for example as a content
 * type.
 */
package com.brinobex.elderly.general.ui.toolbox

private class IndexedItemNull(
    private val items: List<Any?>,
) : (Int) -> Any? {
    // The item is still read, so an out-of-range index fails here.
    override fun invoke(index: Int): Any? = null.also { items[index] }
}

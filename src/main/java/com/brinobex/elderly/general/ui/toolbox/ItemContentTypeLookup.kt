/*
 * Turns a content-type function for items into a lookup by index over a fixed list. An
 * out-of-range index throws.
 */
package com.brinobex.elderly.general.ui.toolbox

private class ItemContentTypeLookup(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}

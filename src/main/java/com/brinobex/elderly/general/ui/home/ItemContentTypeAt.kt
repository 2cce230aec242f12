/*
 * Turns an item-based content-type function into an index-based one; an index outside items throws
 * from the list lookup.
 */
package com.brinobex.elderly.general.ui.home

internal class ItemContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override operator fun invoke(index: Int): Any? = contentType(items[index])
}

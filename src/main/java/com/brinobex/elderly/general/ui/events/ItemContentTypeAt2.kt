/*
 * Turns a list index into a content type by applying contentType to items[index].
 */
package com.brinobex.elderly.general.ui.events

class ItemContentTypeAt2(
    private val contentType: Function1<Any?, Any?>,
    private val items: List<Any?>
) : Function1<Int, Any?> {
    operator override fun invoke(index: Int): Any? {
        // An index outside items.indices makes the list lookup throw.
        return contentType.invoke(items[index])
    }
}

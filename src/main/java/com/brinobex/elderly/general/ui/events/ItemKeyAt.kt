/*
 * Turns a list index into a key by applying key to items[index].
 */
package com.brinobex.elderly.general.ui.events

class ItemKeyAt(
    private val key: Function1<Any?, Any?>,
    private val items: List<Any?>
) : Function1<Int, Any?> {
    operator override fun invoke(index: Int): Any? {
        // An index outside items.indices makes the list lookup throw.
        return key.invoke(items[index])
    }
}

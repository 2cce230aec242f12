/*
 * Same as ItemContentTypeFunction: always null, after reading items[i], which throws when the
 * index is out of range.
 */
package com.brinobex.elderly.general.ui.aifamily.view

class ItemContentTypeFunction2(
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? {
        items[i]
        return null
    }
}

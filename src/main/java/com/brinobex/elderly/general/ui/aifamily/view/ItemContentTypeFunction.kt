/*
 * Always returns null after reading items[i], which throws for an index outside the list.
 */
package com.brinobex.elderly.general.ui.aifamily.view

class ItemContentTypeFunction(
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? {
        items[i]
        return null
    }
}

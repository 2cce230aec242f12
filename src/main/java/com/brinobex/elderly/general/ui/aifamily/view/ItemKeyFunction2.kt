/*
 * Same index-to-key adapter as ItemKeyFunction; an index outside items throws
 * IndexOutOfBoundsException.
 */
package com.brinobex.elderly.general.ui.aifamily.view

class ItemKeyFunction2(
    private val key: (Int, Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? = key(i, items[i])
}

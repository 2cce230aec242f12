/*
 * Turns an item key function into an index-based key by looking up the item in itemList.
 */
package com.brinobex.elderly.general.ui.messages

private class ItemKeyAt(val key: (Any?) -> Any, val itemList: List<Any?>) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(itemList[index])
    }
}

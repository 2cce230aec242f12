/*
 * Maps an index to the content type of the item at that index in itemList.
 */
package com.brinobex.elderly.general.ui.messages

private class ItemContentTypeAt(val contentType: (Any?) -> Any?, val itemList: List<Any?>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(itemList[index])
    }
}

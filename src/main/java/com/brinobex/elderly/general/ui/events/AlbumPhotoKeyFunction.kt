/*
 * Adapts an (index, item) key lambda into an index-only function by looking up items[index].
 */
package com.brinobex.elderly.general.ui.events

internal class AlbumPhotoKeyFunction(
    private val key: (Int, Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        val item = items[index]
        return key(index, item)
    }
}

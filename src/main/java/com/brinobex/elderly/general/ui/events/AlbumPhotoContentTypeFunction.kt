/*
 * Content-type callback that reads items[index], so an out-of-range index still throws, and always
 * returns null.
 */
package com.brinobex.elderly.general.ui.events

internal class AlbumPhotoContentTypeFunction(
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}

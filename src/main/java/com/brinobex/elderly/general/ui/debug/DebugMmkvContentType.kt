/*
 * Maps a list index to contentType(items[index]); an index outside items throws
 * IndexOutOfBoundsException.
 */
package com.brinobex.elderly.general.ui.debug

class DebugMmkvContentType(
    private val contentType: (MmkvDebugItem) -> Any,
    private val items: List<MmkvDebugItem>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = contentType(items[index])
}

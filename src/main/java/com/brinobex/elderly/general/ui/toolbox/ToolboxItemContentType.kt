/*
 * Maps a list index to the content type computed for the item at that index.
 */
package com.brinobex.elderly.general.ui.toolbox

internal class ToolboxItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : Function1<Int, Any?> {
    override fun invoke(index: Int) = contentType(items[index])
}

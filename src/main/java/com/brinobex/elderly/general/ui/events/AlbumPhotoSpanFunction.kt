/*
 * Adapts a span lambda that also needs the item into the (scope, index) shape used by lazy grid
 * span callbacks. It fetches the item from items by position.
 */
package com.brinobex.elderly.general.ui.events

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

internal class AlbumPhotoSpanFunction(
    private val span: (LazyGridItemSpanScope, Int, Any?) -> GridItemSpan,
    private val items: List<Any?>,
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan {
        // The index must lie within items, or the lookup throws.
        val item = items[index]
        return span(scope, index, item)
    }
}

/*
 * Renders one album grid cell as a square MomentPhoto with 8dp rounded corners. Tapping the cell
 * writes its index shifted by viewerIndexOffset into the shared selectedDelegate state, where any
 * reader of that state sees the change.
 */
package com.brinobex.elderly.general.ui.events

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp

internal class AlbumPhotoItem(
    private val items: List<Any?>,
    private val selectedDelegate: MutableIntState,
    private val viewerIndexOffset: Int,
) {
    @Composable
    operator fun LazyGridItemScope.invoke(index: Int) {
        // Every index this is called for must hold a MomentPhotoSource, or the cast fails.
        val photo = items[index] as MomentPhotoSource
        // The click lambda is remembered per state, index and offset, so it is rebuilt only when
        // one of them changes. For example, index 2 with offset 3 stores 5.
        MomentPhoto(
            photo,
            Modifier
                .aspectRatio(1f)
                .clip(RoundedCornerShape(8.dp))
                .clickable(
                    onClick = remember(selectedDelegate, index, viewerIndexOffset) {
                        { selectedDelegate.intValue = index + viewerIndexOffset }
                    },
                ),
        )
    }
}

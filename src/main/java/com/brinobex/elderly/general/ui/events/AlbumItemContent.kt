/*
 * Draws the album at a given index of items as a MomentAlbumCard with 16dp bottom padding, and
 * reports clicks on that card to onAlbumClick.
 */
package com.brinobex.elderly.general.ui.events

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

class AlbumItemContent(
    private val items: List<MomentAlbum>,
    private val onAlbumClick: (MomentAlbum) -> Unit
) {
    @Composable
    fun Content(scope: LazyItemScope, index: Int) {
        // Index must lie within items.indices, or the lookup throws.
        val album = items[index]
        MomentAlbumCard(
            album = album,
            onClick = { onAlbumClick(album) },
            modifier = Modifier.padding(bottom = 16.dp)
        )
    }
}

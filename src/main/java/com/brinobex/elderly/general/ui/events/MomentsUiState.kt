/*
 * Holds the monthly and team album lists, both empty by default.
 */
package com.brinobex.elderly.general.ui.events

data class MomentsUiState(
    val monthlyAlbums: List<MomentAlbum> = emptyList(),
    val teamAlbums: List<MomentAlbum> = emptyList()
)

/*
 * Holds the moments screen's albums, the selected album, a loading flag and an optional message.
 */
package com.brinobex.elderly.general.ui.events

data class MomentsPageState(
    val moments: MomentsUiState = MomentsUiState(),
    val selectedAlbum: MomentAlbum? = null,
    val isLoading: Boolean = false,
    val message: String? = null
)

/*
 * Keeps albums in one shared map keyed by id, so a later put with the same id replaces the earlier
 * album.
 */
package com.brinobex.elderly.general.ui.events

object MomentsAlbumStore {
    private val albums = linkedMapOf<String, MomentAlbum>()

    fun put(album: MomentAlbum) {
        albums[album.id] = album
    }

    fun putAll(state: MomentsUiState) {
        (state.monthlyAlbums + state.teamAlbums).forEach(::put)
    }

    fun replaceAll(state: MomentsUiState) {
        // Clearing first drops albums that are missing from the new state.
        albums.clear()
        putAll(state)
    }

    fun get(albumId: String): MomentAlbum? = albums[albumId]
}

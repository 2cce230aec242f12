package com.brinobex.elderly.general.ui.events

import com.brinobex.elderly.general.api.ApiService

object MomentsRepository {
    suspend fun loadHome(): MomentsUiState {
        val details = ApiService.getMomentsHome()
        return details.toMomentsUiState().also(MomentsAlbumStore::replaceAll)
    }

    suspend fun loadAlbum(albumId: String): MomentAlbum? {
        val cachedAlbum = MomentsAlbumStore.get(albumId)
        if (cachedAlbum != null) {
            return loadFullAlbum(cachedAlbum) ?: cachedAlbum
        }

        val home = loadHome()
        val summaryAlbum = (home.monthlyAlbums + home.teamAlbums).firstOrNull { it.id == albumId } ?: return null
        return loadFullAlbum(summaryAlbum) ?: summaryAlbum
    }
}

/*
 * Holds one album's display data: its kind, counts and photo sources, plus optional month, match,
 * team, cover, timestamp and share fields that stay null unless given.
 */
package com.brinobex.elderly.general.ui.events

data class MomentAlbum(
    val id: String,
    val title: String,
    val kind: MomentAlbumKind,
    val photoCount: Int,
    val shareCount: Int,
    val photos: List<MomentPhotoSource>,
    val month: String? = null,
    val matchId: Int? = null,
    val teamId: Int? = null,
    val photoId: Int? = null,
    val cover: String? = null,
    val matchName: String? = null,
    val communityName: String? = null,
    val matchTypeName: String? = null,
    val updatedAt: String? = null,
    val createdAt: String? = null,
    val shareUrl: String? = null,
)

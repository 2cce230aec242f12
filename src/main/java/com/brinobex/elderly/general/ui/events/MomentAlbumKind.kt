/*
 * Names the two album categories, monthly and team, that MomentAlbum.kind chooses between.
 */
package com.brinobex.elderly.general.ui.events

enum class MomentAlbumKind {
    Monthly,
    Team,
}

/*
 * Identifies a playback by role, profile, scene and scene position through data-class equality.
 */
package com.brinobex.elderly.general.ui.home.component

internal data class DigitalRolePlaybackKey(
    val roleId: Int?,
    val profileId: Int?,
    val sceneId: Long?,
    val sceneIndex: Int,
)

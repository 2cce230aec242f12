/*
 * Holds self, listen and say videos plus scene videos, all nullable.
 */
package com.brinobex.elderly.general.api

data class DigitalRoleVideos(
    val self: DigitalRoleVideo? = null,
    val listen: DigitalRoleVideo? = null,
    val say: DigitalRoleVideo? = null,
    val scene: List<DigitalSceneVideo>? = null
)

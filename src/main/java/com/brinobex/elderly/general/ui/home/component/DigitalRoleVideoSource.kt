/*
 * Resolves a role's scene list into playable media and derives URLs, ids and playback keys from
 * it. Scenes with no usable video or cover are dropped first, so every scene index counts usable
 * scenes only.
 */
package com.brinobex.elderly.general.ui.home.component

import com.brinobex.elderly.general.api.DigitalRoleItem
import com.brinobex.elderly.general.api.DigitalSceneVideo

/**
 * A non-blank video wins and keeps any non-blank cover as its poster; otherwise a non-blank cover
 * becomes an image; otherwise the result is null.
 */
internal fun DigitalSceneVideo.sceneMedia(): DigitalRoleMedia? {
    val videoUrl = videoUrl?.trim()?.takeIf { it.isNotBlank() }
    val coverUrl = imgUrl?.trim()?.takeIf { it.isNotBlank() }
    return when {
        videoUrl != null -> DigitalRoleMedia.Video(videoUrl, coverUrl)
        coverUrl != null -> DigitalRoleMedia.Image(coverUrl)
        else -> null
    }
}

internal fun DigitalRoleItem.playbackKeyFor(sceneIndex: Int): DigitalRolePlaybackKey =
    DigitalRolePlaybackKey(
        roleId = id,
        profileId = profileId,
        sceneId = sceneVideoConfigs().getOrNull(sceneIndex)?.id,
        sceneIndex = sceneIndex
    )

internal fun DigitalRoleItem.sceneVideoConfigs(): List<DigitalSceneVideo> =
    videos?.scene.orEmpty().filter { scene -> scene.sceneMedia() != null }

internal fun DigitalRoleItem.sceneVideos(): List<String> =
    sceneVideoConfigs().mapNotNull { it.sceneMedia()?.url }

/**
 * Ids of zero or below give null instead of a string.
 */
internal fun DigitalRoleItem.sceneIdAt(sceneIndex: Int): String? =
    sceneVideoConfigs().getOrNull(sceneIndex)?.id?.takeIf { it > 0 }?.toString()

internal fun DigitalRoleItem.sceneMediaFor(sceneIndex: Int = 0): DigitalRoleMedia? {
    val configs = sceneVideoConfigs()
    // The index is clamped, so index 5 with three scenes picks the last one; with no scenes the
    // range is 0..0 and the result is null.
    return configs.getOrNull(sceneIndex.coerceIn(0, configs.lastIndex.coerceAtLeast(0)))?.sceneMedia()
}

internal fun DigitalRoleItem.videoUrls(): Set<String> =
    buildSet {
        sceneVideoConfigs().forEach { scene ->
            when (val media = scene.sceneMedia()) {
                is DigitalRoleMedia.Video -> {
                    media.url?.let(::add)
                }

                is DigitalRoleMedia.Image, null -> Unit
            }
        }
    }

/**
 * The linked set keeps first-seen order across roles and drops URLs that several roles share.
 */
internal fun List<DigitalRoleItem>.allVideoUrls(): Set<String> =
    flatMapTo(linkedSetOf()) { item -> item.videoUrls() }

internal fun DigitalRoleItem.firstScreenVideos(): List<String> =
    buildList {
        // Only a video first scene counts, so an image first scene yields an empty list.
        val firstVideo = sceneVideoConfigs().firstOrNull()?.sceneMedia() as? DigitalRoleMedia.Video
        firstVideo?.url?.let(::add)
    }.distinct()

/**
 * Returns the first non-blank of the three, trimmed, or null.
 */
internal fun DigitalRoleItem.placeholderImage(): String? =
    listOf(preloadImage, fullBodyImage, avatar)
        .firstOrNull { !it.isNullOrBlank() }
        ?.trim()

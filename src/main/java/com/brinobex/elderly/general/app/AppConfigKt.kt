/*
 * Pure helpers behind AppConfig: avatar replacement on a user, plus session-validity and
 * refresh-timing checks that take the clock as a parameter.
 */
@file:JvmName("AppConfigKt")

package com.brinobex.elderly.general.app

import com.brinobex.elderly.general.api.UserInfo

// Keeps the stored avatar name only when it belongs to the same avatar id.
internal fun UserInfo.withProfileAvatar(
    avatarId: Int,
    avatarName: String?
): UserInfo {
    // E.g. stored avatar 3 named "x": avatar 3 with no name keeps "x", avatar 5 with no name gives
    // null.
    val normalizedAvatarName = avatarName?.trim()?.takeIf { it.isNotBlank() }
        ?: this.avatarName.takeIf { this.avatarId == avatarId }

    return copy(
        avatarName = normalizedAvatarName,
        hasProfile = true,
        avatarId = avatarId
    )
}

internal fun hasValidLoginSession(
    token: String,
    expiresAt: Long,
    now: Long,
    hasUserInfo: Boolean
): Boolean = token.isNotBlank() && expiresAt > now && hasUserInfo

internal fun shouldRefreshToken(
    token: String,
    expiresAt: Long,
    now: Long,
    refreshWindowMs: Long
): Boolean = token.isNotBlank() && expiresAt > 0L && now >= expiresAt - refreshWindowMs

/*
 * Maps cached UserInfo and server ElderProfileData to the settings UI model, reconciles avatar
 * fields and decides the channel-code text and bound flag. Only readCachedChannelCode reads
 * AppConfig. The other functions depend only on their arguments, so the ViewModel can pass in
 * snapshots taken at different times.
 */
@file:JvmName("SettingsViewModelKt")

package com.brinobex.elderly.general.ui.settings

import com.brinobex.elderly.general.api.ElderProfileData
import com.brinobex.elderly.general.api.UserInfo
import com.brinobex.elderly.general.app.AppConfig

/**
 * Phone and name take the first trimmed, non-blank field, and a blank team becomes null.
 */
internal fun UserInfo.toSettingsProfileUiData(): SettingsProfileUiData {
    return SettingsProfileUiData(
        phone = firstNotBlank(phone, userMobile),
        name = firstNotBlank(name, userName),
        agencyId = agencyId,
        institution = institution,
        team = team?.trim()?.takeIf(String::isNotBlank),
    )
}

/**
 * When the avatar in AppConfig is the same at request start and at reply, the server profile wins.
 * If it changed and the current avatarId is non-null, the local avatar and hasProfile override the
 * server. Example: previous avatarId 3 and current 5 give avatarId 5 with the current name, even
 * if the server still says 3.
 */
fun mergeSettingsAvatarProfile(
    serverProfile: ElderProfileData,
    previousUser: UserInfo?,
    currentUser: UserInfo?,
): ElderProfileData {
    val previousAvatarId = previousUser?.avatarId
    val previousAvatarName = previousUser?.avatarName
    val currentAvatarId = currentUser?.avatarId
    val currentAvatarName = currentUser?.avatarName
    if (previousAvatarId == currentAvatarId && previousAvatarName == currentAvatarName) {
        return serverProfile
    }

    return when {
        currentUser != null && currentAvatarId != null -> {
            serverProfile.copy(
                hasProfile = currentUser.hasProfile ?: serverProfile.hasProfile,
                avatarId = currentAvatarId,
                avatarName = currentAvatarName,
            )
        }

        else -> serverProfile
    }
}

internal fun ElderProfileData.toSettingsProfileUiData(): SettingsProfileUiData {
    return SettingsProfileUiData(
        phone = firstNotBlank(phone, userMobile),
        name = firstNotBlank(name, userName),
        agencyId = agencyId,
        institution = institution,
        team = team?.trim()?.takeIf(String::isNotBlank),
    )
}

internal fun readCachedChannelCode(): String? {
    return AppConfig.getChannelCodeValue()
        ?: AppConfig.getChannelCodeDisplayName()
}

/**
 * Blank codes count as absent. Example: channelBound null, profile code "  " and cached " AB "
 * give "AB", bound. With channelBound true and no code, the text is null but the state is still
 * bound.
 */
fun resolveSettingsChannelCodeState(
    profile: ElderProfileData?,
    cachedChannelCode: String?,
): SettingsChannelCodeState {
    val normalizedCachedCode = cachedChannelCode
        ?.trim()
        ?.takeIf(String::isNotBlank)
    if (profile == null) {
        return SettingsChannelCodeState(
            displayText = normalizedCachedCode,
            isBound = !normalizedCachedCode.isNullOrBlank(),
        )
    }

    val normalizedProfileCode = profile.channelCode
        ?.trim()
        ?.takeIf(String::isNotBlank)

    return when (profile.channelBound) {
        true -> SettingsChannelCodeState(
            displayText = normalizedProfileCode ?: normalizedCachedCode,
            isBound = true,
        )

        false -> SettingsChannelCodeState(
            displayText = null,
            isBound = false,
        )

        null -> {
            val displayText = normalizedProfileCode
                ?: normalizedCachedCode
            SettingsChannelCodeState(
                displayText = displayText,
                isBound = displayText != null,
            )
        }
    }
}

/**
 * For example, (" ", " 138 ") returns "138", and all blank or null values return null.
 */
private fun firstNotBlank(vararg values: String?): String? {
    return values.firstNotNullOfOrNull { value ->
        value?.trim()?.takeIf(String::isNotBlank)
    }
}

/*
 * Resolves a TTS voice and a voice name from a role or avatar ID, where a non-blank voice
 * parameter overrides the ID mapping. voiceNameForDigitalRole picks that parameter from the role's
 * voice settings and passes it, with the profile ID, to voiceNameForAvatarId.
 */
package com.brinobex.elderly.general.voice

import com.brinobex.elderly.general.api.DigitalRoleItem
import com.brinobex.elderly.multimodal.TtsVoice

private const val ROLE_CHILD = 2

private const val ROLE_MALE = 3

/**
 * 按角色 / 形象 ID 解析默认音色；角色自带音色参数时优先使用。
 */
object AvatarVoiceResolver {

    /**
     * Any other ID, null included, gives FEMALE.
     */
    fun ttsVoiceForRoleId(roleId: Int?): TtsVoice = when (roleId) {
        ROLE_CHILD -> TtsVoice.CHILD
        ROLE_MALE -> TtsVoice.MALE
        else -> TtsVoice.FEMALE
    }

    fun ttsVoiceForAvatarId(avatarId: Int?): TtsVoice = ttsVoiceForRoleId(avatarId)

    fun voiceNameForRoleId(roleId: Int?): String = when (ttsVoiceForRoleId(roleId)) {
        TtsVoice.FEMALE -> "x6_lingxiaoyue_pro"
        TtsVoice.MALE -> "x6_lingfeiyi_pro"
        TtsVoice.CHILD -> "x6_lingfeiyi_pro"
    }

    fun voiceNameForAvatarId(avatarId: Int?, voiceParam: String? = null): String {
        // A whitespace-only parameter trims to empty and falls through to the ID mapping.
        voiceParam?.trim()?.takeIf { it.isNotEmpty() }?.let { return it }
        return voiceNameForRoleId(avatarId)
    }

    fun voiceNameForDigitalRole(role: DigitalRoleItem?, fallbackAvatarId: Int? = null): String {
        val voiceParam = when {
            // This case and the next always yield a non-blank name, using the literal default when
            // param is blank. Otherwise the raw param is passed on and may be null.
            role?.voiceType == 2 ->
                role.voice?.param?.trim()?.takeIf { it.isNotEmpty() } ?: "longanlingxin_v3.1"
            role?.voiceType == 1 && role.voice?.platform == 2 ->
                role.voice?.param?.trim()?.takeIf { it.isNotEmpty() } ?: "longanlingxin_v3.1"
            else -> role?.voice?.param
        }
        val profileId = role?.profileId ?: fallbackAvatarId
        return voiceNameForAvatarId(profileId, voiceParam)
    }
}

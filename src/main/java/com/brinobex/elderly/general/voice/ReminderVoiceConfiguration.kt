/*
 * Pairs a voice name with its TtsConfiguration as one value.
 */
package com.brinobex.elderly.general.voice

internal data class ReminderVoiceConfiguration(
    val voice: String,
    val configuration: TtsConfiguration,
)

/*
 * Maps a reminder's voice type, platform and voice parameters to a voice name and TTS
 * configuration, and returns null for any unsupported combination.
 */
/**
 * 提醒语音路由：
 * 仅支持 voiceType 1 或 2；音色优先取 param，voiceType=2 时可回退到 voiceId。
 * voiceType=2 或 platform=2 -> 阿里云；platform 为 1 或为空 -> 讯飞；其余平台不支持。
 */
internal fun resolveReminderVoice(
    voiceType: Int?,
    platform: Int?,
    param: String?,
    voiceId: String?
): ReminderVoiceConfiguration? {
    if (voiceType !in setOf(1, 2)) return null
    // For example, voiceType=2 with a blank param and voiceId " abc " gives "abc" on Aliyun, while
    // voiceType=1 with a blank param gives null.
    val voiceName = param?.trim()?.takeIf { it.isNotEmpty() }
        ?: voiceId.takeIf { voiceType == 2 }?.trim()?.takeIf { it.isNotEmpty() }
        ?: return null
    val provider = when {
        voiceType == 2 -> TtsProvider.ALIYUN
        platform == 2 -> TtsProvider.ALIYUN
        platform == 1 || platform == null -> TtsProvider.IFLYTEK
        else -> return null
    }
    return ReminderVoiceConfiguration(voiceName, TtsConfiguration(provider, voiceName))
}

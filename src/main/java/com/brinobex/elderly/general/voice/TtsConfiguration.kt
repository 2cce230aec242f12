/*
 * Decides which speech provider and Aliyun voice a request uses. fromBackend builds a base value
 * from a backend config that may be null, and forVoice or forVoiceType then derive a per-request
 * configuration from voice type and platform codes without changing the base.
 */
package com.brinobex.elderly.general.voice

/** Backend-selected TTS provider and voice configuration. */
data class TtsConfiguration(
    val provider: TtsProvider = TtsProvider.IFLYTEK,
    val aliyunVoice: String = DEFAULT_ALIYUN_VOICE,
) {

    /**
     * 依据语音 [voiceType] 与 [voicePlatform] 选择本次 TTS 实际应走的 Provider：
     *  - voiceType=2：走阿里云，语音角色使用 [voiceParam]（为空时用默认角色）；
     *  - voiceType=1 且 voicePlatform=2：阿里云，语音角色使用 [voiceParam]；
     *  - voiceType=1 且 voicePlatform=1：讯飞；
     *  - 其他场景（例如未配置 voiceType）：保持当前配置不变。
     */
    fun forVoice(
        voiceType: Int?,
        voicePlatform: Int?,
        voiceParam: String? = null,
    ): TtsConfiguration = when {
        // Type 2 selects Aliyun whatever the platform is, so voiceType=2 with voicePlatform=1
        // still gives ALIYUN.
        voiceType == 2 -> aliyunConfiguration(voiceParam)
        voiceType == 1 && voicePlatform == VOICE_PLATFORM_ALIYUN ->
            aliyunConfiguration(voiceParam)
        // forVoiceType passes a null platform, so voiceType=1 reaches the else branch there and
        // keeps the current configuration.
        voiceType == 1 && voicePlatform == VOICE_PLATFORM_IFLYTEK ->
            copy(provider = TtsProvider.IFLYTEK)
        else -> this
    }

    /** 仅凭 [voiceType] 选取 TTS Provider（无平台区分时使用，voiceType=2 走阿里云）。 */
    fun forVoiceType(voiceType: Int?, voiceParam: String? = null): TtsConfiguration =
        forVoice(voiceType, voicePlatform = null, voiceParam = voiceParam)

    /**
     * The voice is trimmed and falls back to DEFAULT_ALIYUN_VOICE when it is null or blank; for
     * example, " x " gives "x".
     */
    private fun aliyunConfiguration(voiceParam: String?): TtsConfiguration =
        TtsConfiguration(
            provider = TtsProvider.ALIYUN,
            aliyunVoice = voiceParam?.trim()?.takeIf(String::isNotEmpty) ?: DEFAULT_ALIYUN_VOICE,
        )

    companion object {
        /** 阿里云 Qwen 音频模型。 */
        internal const val ALIYUN_MODEL = "qwen-audio-3.1-tts-flash"
        internal const val DEFAULT_ALIYUN_VOICE = "longanlingxin_v3.1"
        /** 业务 voicePlatform：1=讯飞。 */
        internal const val VOICE_PLATFORM_IFLYTEK = 1
        /** 业务 voicePlatform：2=阿里云。 */
        internal const val VOICE_PLATFORM_ALIYUN = 2

        fun fromBackend(config: BackendTtsConfig?): TtsConfiguration {
            // Matching ignores case and surrounding spaces, so " Aliyun " gives ALIYUN, while a
            // null config or any other value gives IFLYTEK.
            val provider = when (config?.provider?.trim()?.lowercase()) {
                "aliyun" -> TtsProvider.ALIYUN
                else -> TtsProvider.IFLYTEK
            }
            return TtsConfiguration(
                provider = provider,
                aliyunVoice = config?.aliyunVoice?.trim()?.takeIf(String::isNotEmpty) ?: DEFAULT_ALIYUN_VOICE,
            )
        }
    }
}

package com.brinobex.elderly.general.voice

import com.google.gson.annotations.SerializedName

/**
 * 服务端返回的 TTS 音色配置。
 */
data class BackendTtsConfig(
    val provider: String? = null,
    @SerializedName("aliyun_voice")
    val aliyunVoice: String? = null
)

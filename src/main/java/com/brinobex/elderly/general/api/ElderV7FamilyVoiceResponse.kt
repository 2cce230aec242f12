package com.brinobex.elderly.general.api

import com.google.gson.annotations.SerializedName

// ------------------------------------------------------------------------
// 家属语音相关 (FamilyVoice)
// ------------------------------------------------------------------------
data class ElderV7FamilyVoiceResponse(
    @SerializedName("voice_url") val voiceUrl: String? = null,
    val text: String? = null
)

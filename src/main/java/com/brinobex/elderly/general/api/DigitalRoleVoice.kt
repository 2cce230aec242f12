/*
 * Describes a voice whose fields are all nullable; Gson reads voiceGender from the voice_gender
 * key.
 */
package com.brinobex.elderly.general.api

import com.google.gson.annotations.SerializedName

data class DigitalRoleVoice(
    val id: Int? = null,
    val name: String? = null,
    val param: String? = null,
    val language: Int? = null,
    @SerializedName("voice_gender")
    val voiceGender: Int? = null,
    val platform: Int? = null
)

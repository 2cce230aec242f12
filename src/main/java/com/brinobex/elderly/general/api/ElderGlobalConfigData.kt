/*
 * Gson model of global config: a list of disease option strings and a nested TTS config; absent
 * keys stay null.
 */
package com.brinobex.elderly.general.api

import com.google.gson.annotations.SerializedName
import com.brinobex.elderly.general.voice.BackendTtsConfig

data class ElderGlobalConfigData(
    @SerializedName("medical_disease_options")
    val medicalDiseaseOptions: List<String>? = null,

    val tts: BackendTtsConfig? = null
)

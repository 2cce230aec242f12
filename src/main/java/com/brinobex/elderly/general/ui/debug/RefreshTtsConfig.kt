/*
 * Fetches the elder global config, then copies the current TTS provider and Aliyun voice from
 * TtsSettings into Compose state and reports the outcome in status.
 */
package com.brinobex.elderly.general.ui.debug

import androidx.compose.runtime.MutableState
import com.brinobex.elderly.general.api.ApiService
import com.brinobex.elderly.general.voice.TtsProvider
import com.brinobex.elderly.general.voice.TtsSettings
import java.util.concurrent.CancellationException

private suspend fun refreshTtsConfig(
    ttsProvider: MutableState<TtsProvider>,
    aliyunVoice: MutableState<String>,
    status: MutableState<String?>
) {
    try {
        ApiService.getElderGlobalConfig()
        ttsProvider.value = TtsSettings.current.provider
        aliyunVoice.value = TtsSettings.current.aliyunVoice
        status.value = "已刷新并恢复后台配置"
    } catch (e: CancellationException) {
        throw e
    } catch (_: Exception) {
        ttsProvider.value = TtsSettings.current.provider
        aliyunVoice.value = TtsSettings.current.aliyunVoice
        status.value = "刷新失败，已恢复本地缓存的后台配置"
    }
}

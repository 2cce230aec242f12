/*
 * On disposal, stops the voice session, then releases the held media player and clears its state.
 */
package com.brinobex.elderly.general.ui.aifamily.view

import android.media.MediaPlayer

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

import com.brinobex.elderly.general.ui.aifamily.logic.AiFamilyVoiceViewModel

//页面离开时停止语音会话，并释放播放器、将其置空。
class AiFamilyVoiceRouteDisposer(
    private val voiceViewModel: AiFamilyVoiceViewModel,
    private val mediaPlayerState: MutableState<MediaPlayer?>
) : DisposableEffectResult {
    override fun dispose() {
        // Passes the no-op callback, so any file handed back on stop is dropped.
        voiceViewModel.stopVoiceSession(
            true,
            AiFamilyVoiceRouteIgnoreFile
        )
        // Release before clearing the state, or the player reference is lost unreleased.
        mediaPlayerState.value?.release()
        mediaPlayerState.value = null
    }
}

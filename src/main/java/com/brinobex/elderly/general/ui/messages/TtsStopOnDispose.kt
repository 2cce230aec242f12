/*
 * Calls TTSManager.stop() when the DisposableEffect that returns this object is disposed.
 */
package com.brinobex.elderly.general.ui.messages

import androidx.compose.runtime.DisposableEffectResult

import com.brinobex.elderly.general.voice.TTSManager

class TtsStopOnDispose : DisposableEffectResult {
    override fun dispose() {
        TTSManager.stop()
    }
}

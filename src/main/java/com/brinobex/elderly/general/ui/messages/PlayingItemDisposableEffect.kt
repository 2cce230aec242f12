/*
 * Disposal result for a composable effect that ends playback when the effect leaves composition.
 */
package com.brinobex.elderly.general.ui.messages

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import com.brinobex.elderly.general.voice.TTSManager

class PlayingItemDisposableEffect(
    private val playingItemId: MutableState<String?>,
) : DisposableEffectResult {
    override fun dispose() {
        // Resetting the id means no card keeps its playing state after disposal.
        playingItemId.value = null
        TTSManager.stop()
    }
}

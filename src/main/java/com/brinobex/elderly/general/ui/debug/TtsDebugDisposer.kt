/*
 * Tears down a debug TTS screen's setup when its DisposableEffect leaves composition.
 */
package com.brinobex.elderly.general.ui.debug

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import com.brinobex.elderly.general.voice.TTSManager
import com.brinobex.elderly.general.voice.TtsSettings
import kotlinx.coroutines.Job

/** Removes the lifecycle observer, stops feeding and restores the previous TTS override on dispose. */
private class TtsDebugDisposer(
    private val lifecycleOwner: androidx.lifecycle.LifecycleOwner,
    private val observer: androidx.lifecycle.LifecycleEventObserver,
    private val previousOverride: com.brinobex.elderly.general.voice.TtsConfiguration?,
    private val feedJobState: MutableState<Job?>,
    private val inputOpenState: MutableState<Boolean>
) : DisposableEffectResult {
    override fun dispose() {
        // The observer is removed first, so no lifecycle event reaches it during teardown.
        lifecycleOwner.lifecycle.removeObserver(observer)
        // Uses the same feed-job and input-open states the screen holds, before the override is
        // touched.
        stop(feedJobState, inputOpenState)
        // Passes previousOverride back exactly as given, including null.
        TtsSettings.debugOverride = previousOverride
    }
}

/** Cancels the feed job, closes stream input and stops TTSManager. */
private fun stop(feedJobState: MutableState<Job?>, inputOpenState: MutableState<Boolean>) {
    feedJobState.value?.cancel()
    feedJobState.value = null
    inputOpenState.value = false
    TTSManager.stop()
}

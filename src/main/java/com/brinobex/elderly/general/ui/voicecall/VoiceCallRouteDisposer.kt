/*
 * Undoes the call route's effects on disposal by restoring the saved screen-on flag, disconnecting
 * the view model and resuming wake-word detection when this route holds the pause.
 */
package com.brinobex.elderly.general.ui.voicecall

import android.content.Context
import android.view.View
import androidx.compose.runtime.DisposableEffectResult
import com.brinobex.elderly.general.voice.VoiceAssistantWakeWordCoordinator
import java.util.concurrent.atomic.AtomicBoolean

internal class VoiceCallRouteDisposer(
    private val view: View,
    private val previousKeepScreenOn: Boolean,
    private val voiceCallViewModel: VoiceCallViewModel,
    private val wakeWordPauseOwned: AtomicBoolean,
    private val context: Context,
) : DisposableEffectResult {
    override fun dispose() {
        view.keepScreenOn = previousKeepScreenOn
        voiceCallViewModel.disconnect()
        // Clearing the shared flag atomically makes resume run at most once per pause, even if
        // dispose repeats.
        if (wakeWordPauseOwned.getAndSet(false)) {
            VoiceAssistantWakeWordCoordinator.resumeAfterVoiceCall(context)
        }
    }
}

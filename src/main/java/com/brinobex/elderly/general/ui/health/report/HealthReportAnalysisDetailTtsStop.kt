/*
 * Stops text-to-speech playback when the Compose effect that returned it is disposed.
 */
package com.brinobex.elderly.general.ui.health.report

import androidx.compose.runtime.DisposableEffectResult

import com.brinobex.elderly.general.voice.TTSManager

class HealthReportAnalysisDetailTtsStop : DisposableEffectResult {
    override fun dispose() {
        TTSManager.stop()
    }
}

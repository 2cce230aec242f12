/*
 * Returned from a DisposableEffect, so that leaving composition runs dispose, which calls
 * TTSManager.stop.
 */
package com.brinobex.elderly.general.ui.events

import androidx.compose.runtime.DisposableEffectResult
import com.brinobex.elderly.general.voice.TTSManager

/** 离开详情页时停止朗读。 */
class ActivityDetailRouteDisposable : DisposableEffectResult {
    override fun dispose() {
        TTSManager.stop()
    }
}

/*
 * Reports chat TTS playback analytics through UmengEvents, sending at most one start event and one
 * result event per instance. @Synchronized makes each check and set of the flags atomic.
 */
package com.brinobex.elderly.general.ui.home

import com.brinobex.elderly.general.app.UmengEvents
import com.brinobex.elderly.general.voice.TTSManager

internal class ChatPlaybackObserver : TTSManager.StreamPlaybackObserver {
    override val requiresPcm: Boolean = false
    private var started = false
    private var finished = false

    @Synchronized
    override fun onPlaybackStarted() {
        // A start arriving after finish, or a repeated start, is ignored.
        if (started || finished) return
        started = true
        UmengEvents.report(UmengEvents.Event.ChatTtsStart)
    }

    @Synchronized
    override fun onPlaybackFinished(result: TTSManager.StreamPlaybackResult) {
        if (finished) return
        finished = true
        // Maps each playback result to the string sent as the "result" parameter.
        val value = when (result) {
            TTSManager.StreamPlaybackResult.Completed -> "completed"
            TTSManager.StreamPlaybackResult.Interrupted -> "interrupted"
            TTSManager.StreamPlaybackResult.Failed -> "failed"
        }
        UmengEvents.report(UmengEvents.Event.ChatTtsResult, "result" to value)
    }
}

package com.brinobex.elderly.general.ui.health.report

import com.brinobex.elderly.multimodal.VoicePlaybackState

/**
 * 根据当前播放归属把播报按钮点击解释成开始、暂停或继续。
 */
fun resolveHealthReportPlaybackAction(
    playbackText: String,
    ownsCurrentPlayback: Boolean,
    isSpeaking: Boolean,
    isPaused: Boolean
): HealthReportPlaybackAction {
    // Blank text wins over every other case. Resume must be checked before Pause, because a paused
    // playback also reports isSpeaking. For example, owns, speaking and paused all true gives
    // Resume. If owns is false, the result is Start even while another page is speaking.
    return when {
        playbackText.isBlank() -> HealthReportPlaybackAction.NoContent
        ownsCurrentPlayback && isSpeaking && isPaused -> HealthReportPlaybackAction.Resume
        ownsCurrentPlayback && isSpeaking -> HealthReportPlaybackAction.Pause
        else -> HealthReportPlaybackAction.Start
    }
}

/**
 * 只有当前页拥有播放 owner 时，底部播报条才显示真实播放状态。
 */
fun resolveHealthReportVoiceBarState(
    ownsCurrentPlayback: Boolean,
    isSpeaking: Boolean,
    isPaused: Boolean
): VoicePlaybackState {
    // Playback owned by another page shows as IDLE here, even while it is still speaking.
    return when {
        ownsCurrentPlayback && isSpeaking && isPaused -> VoicePlaybackState.PAUSED
        ownsCurrentPlayback && isSpeaking -> VoicePlaybackState.PLAYING
        else -> VoicePlaybackState.IDLE
    }
}

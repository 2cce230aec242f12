/*
 * The result of resolveHealthReportPlaybackAction, telling the caller which playback step to run.
 */
package com.brinobex.elderly.general.ui.health.report

/** 播报按钮点击后要执行的动作。 */
enum class HealthReportPlaybackAction {
    NoContent,
    Start,
    Pause,
    Resume
}

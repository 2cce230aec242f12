/*
 * Suspends once so other coroutines get a turn, then passes every argument unchanged to
 * playProactiveResultComplete; if the coroutine is cancelled meanwhile, yield throws and
 * completion never runs.
 */
package com.brinobex.elderly.general.ui.home

import com.brinobex.elderly.general.announcement.AnnouncementPlayback
import com.brinobex.elderly.general.announcement.logAnnouncement
import com.brinobex.elderly.general.api.IntentData
import kotlinx.coroutines.yield

internal suspend fun playProactiveResultStarted(
    model: HomeViewModel,
    playback: AnnouncementPlayback,
    route: String,
    executeNormalIntent: Boolean,
    normalIntent: IntentData?,
    assistantId: String
) {
    // 先让出一次调度，再完成播放结果的后续处理。
    yield()
    playProactiveResultComplete(model, playback, route, executeNormalIntent, normalIntent, assistantId)
}

/**
 * After an announcement's reply has been spoken: its playback ends, its page opens when it named
 * one, and a normal intent it came back with runs.
 */
internal fun playProactiveResultComplete(
    model: HomeViewModel,
    playback: AnnouncementPlayback,
    route: String,
    executeNormalIntent: Boolean,
    normalIntent: IntentData?,
    assistantId: String
) {
    playback.finish()
    logAnnouncement("主动播报播放结束：assistantId=$assistantId，route=$route")
    if (route.isNotEmpty()) model._effects.tryEmit(HomeEffect.Navigate(route))
    if (executeNormalIntent && normalIntent != null) model.dispatchModelIntent(normalIntent, fromRecording = false)
}


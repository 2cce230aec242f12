/*
 * Suspends once so other coroutines get a turn, then passes every argument unchanged to
 * playProactiveResultComplete; if the coroutine is cancelled meanwhile, yield throws and
 * completion never runs.
 */
package com.brinobex.elderly.general.ui.home

import com.brinobex.elderly.general.announcement.AnnouncementPlayback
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

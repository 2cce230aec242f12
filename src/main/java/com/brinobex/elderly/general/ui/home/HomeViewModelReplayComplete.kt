/*
 * Finishes a model reply replay by yielding once, which lets other queued coroutines run, and then
 * hands off to the replay-finished handler.
 */
package com.brinobex.elderly.general.ui.home

import com.brinobex.elderly.general.announcement.AnnouncementPlayback
import kotlinx.coroutines.yield

internal suspend fun HomeViewModel.toggleModelReplyPlaybackOnComplete(
    replay: AnnouncementPlayback,
    viewModel: HomeViewModel,
    messageId: String,
) {
    yield()
    toggleModelReplyPlaybackReplayFinished(replay, viewModel, messageId)
}

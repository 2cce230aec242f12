/*
 * Previews the video player in two layouts inside one padded column: a landscape cover and a
 * portrait cover. Both start paused, and their play and finish callbacks do nothing.
 */
package com.brinobex.elderly.general.ui.timerecord

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * 视频播放器 preview 合集。
 */
internal object ComposableSingletonsTimeRecordVideoPlayer {

    val videoPlayerPreview: @Composable () -> Unit = @Composable {
        Column(modifier = Modifier.padding(12.dp)) {
            // No aspectRatio is passed, so the player's default ratio applies to this landscape
            // cover.
            TimeRecordVideoPlayer(
                videoUrl = "https://example.com/demo.mp4",
                coverUrl = "https://picsum.photos/seed/timerecord-preview/800/450",
                durationSeconds = 37,
                isActive = false,
                onRequestPlay = { },
                onPlaybackFinished = { },
            )
            // An aspectRatio of 0.75 matches the 600 by 800 portrait cover (600 / 800 = 0.75). The
            // 16 dp top padding spaces it below the first player.
            TimeRecordVideoPlayer(
                videoUrl = "https://example.com/demo.mp4",
                coverUrl = "https://picsum.photos/seed/timerecord-preview/600/800",
                durationSeconds = 12,
                isActive = false,
                aspectRatio = 0.75f,
                onRequestPlay = { },
                onPlaybackFinished = { },
                modifier = Modifier.padding(top = 16.dp),
            )
        }
    }
}

/*
 * Previews the video control bar in two states, stacked in a black, padded column: one playing
 * near the start and one paused at the halfway point. Both share the same 37-second total, so only
 * the play state and position differ, and the play and seek callbacks do nothing.
 */
package com.brinobex.elderly.general.ui.timerecord

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

internal object ComposableSingletonsTimeRecordDetailVideoPlayer {

    val videoControlBarPreview: @Composable () -> Unit = @Composable {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .background(Color.Black)
                .padding(12.dp)
        ) {
            // 1,000 of 37,000 ms places the playing state just past the start.
            TimeRecordVideoControlBar(
                isPlaying = true,
                positionMs = 1_000L,
                durationMs = 37_000L,
                onTogglePlayPause = {},
                onSeekTo = {},
                modifier = Modifier.fillMaxWidth()
            )
            // 18,500 ms is exactly half of 37,000 ms, giving a paused bar at the midpoint. The 8
            // dp top padding separates it from the first bar.
            TimeRecordVideoControlBar(
                isPlaying = false,
                positionMs = 18_500L,
                durationMs = 37_000L,
                onTogglePlayPause = {},
                onSeekTo = {},
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 8.dp)
            )
        }
    }
}

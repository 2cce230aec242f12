/*
 * Shows one time-record video in a black box sized to a remembered aspect ratio, with an optional
 * cover image drawn over it, and provides a separate control bar for play/pause, elapsed and total
 * time, and seeking. The player composable builds one paused, looping ExoPlayer and binds it to an
 * inflated PlayerView. It then hands the player, the controller state and two callbacks to
 * TimeRecordActivePlaybackDriver: one hides the cover and one releases the player. The control bar
 * keeps no playback state except a local drag fraction, so taps seek at once while drags only
 * preview a position until the finger lifts.
 */
package com.brinobex.elderly.general.ui.timerecord

import android.view.LayoutInflater
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.media3.common.Player
import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.ui.PlayerView
import com.brinobex.elderly.general.R
import com.brinobex.elderly.general.player.DigitalVideoCache
import com.brinobex.elderly.general.ui.theme.ElderlyGeneralTheme

@OptIn(UnstableApi::class)
@Composable
internal fun TimeRecordDetailVideoPlayer(
    videoUrl: String,
    coverUrl: String?,
    controllerState: TimeRecordVideoControllerState,
    onSurfaceClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current
    val aspectRatio = rememberTimeRecordVideoAspectRatio(coverUrl, 16f / 9f, true)
    // Keyed on videoUrl, so a new URL brings the cover back even though the player below is kept.
    var coverHidden by remember(videoUrl) { mutableStateOf(false) }
    // No keys, so the same ExoPlayer survives recompositions and URL changes. Building it from the
    // application context keeps the player from holding the calling screen's context.
    val player = remember {
        val applicationContext = context.applicationContext
        ExoPlayer.Builder(applicationContext)
            .setMediaSourceFactory(
                DefaultMediaSourceFactory(DigitalVideoCache.dataSourceFactory(applicationContext)),
            )
            .build()
            .apply {
                // Passing true lets ExoPlayer handle audio focus itself for these attributes.
                setAudioAttributes(TimeRecordMediaAudioAttributes, true)
                // The player never starts on its own once prepared; starting is left to the driver
                // and the controller state.
                playWhenReady = false
                // The current item loops instead of ending.
                repeatMode = Player.REPEAT_MODE_ONE
            }
    }
    Box(
        modifier = modifier
            .fillMaxWidth()
            .aspectRatio(aspectRatio)
            .background(Color.Black),
        contentAlignment = Alignment.TopStart,
    ) {
        // The factory casts the inflated root to PlayerView, so the layout's root must be a
        // PlayerView or the cast throws. onRelease clears the player so the view stops referencing
        // it after leaving composition.
        AndroidView(
            factory = { viewContext ->
                val view = LayoutInflater.from(viewContext).inflate(R.layout.view_timerecord_player, null, false)
                    .let { it as PlayerView }
                view.apply {
                    // Keeps the last frame visible when the player is reset, instead of going
                    // black.
                    setKeepContentOnPlayerReset(true)
                }
            },
            modifier = Modifier.fillMaxSize(),
            update = { playerView ->
                // Keep the PlayerView surface bound to the current screen's player only.
                if (playerView.player !== player) {
                    // The identity check avoids rebinding on every recomposition.
                    playerView.player = player
                }
            },
            onRelease = { playerView ->
                playerView.player = null
            },
        )
        // Drawn after the AndroidView so it sits on top of the video surface. It stays until the
        // driver invokes the cover-hiding callback and is skipped for a null or blank URL.
        if (!coverHidden && !coverUrl.isNullOrBlank()) {
            TimeRecordImage(
                coverUrl,
                Modifier.matchParentSize(),
            )
        }
        // Arguments are positional; the last two lambdas flip coverHidden and release the player.
        // Nothing else in this composable releases the player, so the driver must invoke that
        // callback for it to be freed.
        TimeRecordActivePlaybackDriver(
            videoUrl,
            0,
            player,
            controllerState,
            false,
            true,
            {},
            onSurfaceClick,
            { coverHidden = true },
            { player.release() },
        )
    }
}

@Composable
internal fun TimeRecordVideoControlBar(
    isPlaying: Boolean,
    positionMs: Long,
    durationMs: Long,
    onTogglePlayPause: () -> Unit,
    onSeekTo: (Long) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Null when no drag is active; otherwise the dragged position as a fraction in 0..1, which
    // overrides the real position.
    var scrubFraction by remember { mutableStateOf<Float?>(null) }
    // E.g. 18 000 ms of 39 000 ms gives about 0.46. A zero or negative duration yields 0 instead
    // of dividing by zero.
    val progressFraction = when {
        scrubFraction != null -> scrubFraction!!
        durationMs > 0L -> (positionMs.toFloat() / durationMs.toFloat()).coerceIn(0f, 1f)
        else -> 0f
    }
    // While scrubbing, the time label follows the finger: a fraction of 0.5 over 39 000 ms shows
    // 19 500 ms.
    val displayPositionMs = if (scrubFraction != null) {
        (durationMs * scrubFraction!!).toLong()
    } else {
        positionMs
    }
    Row(
        modifier = modifier
            .fillMaxWidth()
            .background(
                color = Color(0xFF414141),
                shape = RoundedCornerShape(8.dp),
            )
            .padding(horizontal = 16.dp, vertical = 11.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Image(
            painter = painterResource(
                if (isPlaying) R.drawable.ic_video_pause else R.drawable.ic_video_play,
            ),
            contentDescription = if (isPlaying) {
                "暂停"
            } else {
                "播放"
            },
            modifier = Modifier
                .size(24.dp)
                .clickable(onClick = onTogglePlayPause),
        )
        Text(
            text = formatPlaybackTime(displayPositionMs),
            color = Color.White,
            fontSize = 14.sp,
            lineHeight = 14.sp,
        )
        // BoxWithConstraints exposes maxWidth for the thumb travel. Both pointerInput blocks are
        // keyed on durationMs, so the gesture detectors restart with the new duration when it
        // changes.
        BoxWithConstraints(
            modifier = Modifier
                .weight(1f)
                .height(20.dp)
                .pointerInput(durationMs) {
                    // A tap seeks immediately: on a 300 px track, x = 150 gives 0.5, which is 19
                    // 500 ms of 39 000 ms. Nothing happens while the duration or width is zero.
                    detectTapGestures { offset ->
                        if (durationMs > 0L && size.width > 0) {
                            val fraction = (offset.x / size.width.toFloat()).coerceIn(0f, 1f)
                            onSeekTo((durationMs * fraction).toLong())
                        }
                    }
                }
                .pointerInput(durationMs) {
                    // A drag only updates scrubFraction; the seek is sent once, from onDragEnd.
                    detectHorizontalDragGestures(
                        onDragStart = { offset ->
                            if (durationMs > 0L && size.width > 0) {
                                scrubFraction = (offset.x / size.width.toFloat()).coerceIn(0f, 1f)
                            }
                        },
                        onDragEnd = {
                            val fraction = scrubFraction
                            scrubFraction = null
                            if (fraction != null && durationMs > 0L) {
                                // scrubFraction is cleared before seeking so the bar falls back to
                                // positionMs. onDragCancel clears it without seeking.
                                onSeekTo((durationMs * fraction).toLong())
                            }
                        },
                        onDragCancel = {
                            scrubFraction = null
                        },
                        onHorizontalDrag = { change, dragAmount ->
                            change.consume()
                            if (durationMs > 0L && size.width > 0) {
                                // Pixel movement becomes a fraction: 30 px on a 300 px track adds
                                // 0.1. If onDragStart set nothing, the drag starts from the
                                // current position.
                                val delta = dragAmount / size.width.toFloat()
                                val current = scrubFraction
                                    ?: (positionMs.toFloat() / durationMs.toFloat()).coerceIn(0f, 1f)
                                scrubFraction = (current + delta).coerceIn(0f, 1f)
                            }
                        },
                    )
                },
        ) {
            // Half-transparent full-width track behind the progress fill.
            Box(
                modifier = Modifier
                    .align(Alignment.CenterStart)
                    .fillMaxWidth()
                    .height(2.dp)
                    .background(
                        color = Color.White.copy(alpha = 0.5f),
                        shape = RoundedCornerShape(1.dp),
                    ),
            )
            // Filled part of the track, as wide as the progress fraction.
            Box(
                modifier = Modifier
                    .align(Alignment.CenterStart)
                    .fillMaxWidth(progressFraction)
                    .height(2.dp)
                    .background(
                        color = Color.White,
                        shape = RoundedCornerShape(1.dp),
                    ),
            )
            val thumbSize = 8.dp
            // The thumb stays inside the track: with maxWidth 200 dp, travel is 192 dp, so
            // fraction 0.5 puts it at 96 dp. Tracks narrower than the thumb give zero travel.
            val travel = (maxWidth - thumbSize).coerceAtLeast(0.dp)
            Box(
                modifier = Modifier
                    .align(Alignment.CenterStart)
                    .offset(x = travel * progressFraction)
                    .size(thumbSize)
                    .clip(CircleShape)
                    .background(Color.White),
            )
        }
        Text(
            text = formatPlaybackTime(durationMs),
            color = Color.White,
            fontSize = 14.sp,
            lineHeight = 14.sp,
        )
    }
}

/**
 * Preview of the bar while playing, 18 s into a 39 s clip.
 */
@Preview(showBackground = true, backgroundColor = 0xFF0A0A0A)
@Composable
private fun TimeRecordVideoControlBarPreview() {
    ElderlyGeneralTheme {
        TimeRecordVideoControlBar(
            isPlaying = true,
            positionMs = 18_000L,
            durationMs = 39_000L,
            onTogglePlayPause = {},
            onSeekTo = {},
        )
    }
}

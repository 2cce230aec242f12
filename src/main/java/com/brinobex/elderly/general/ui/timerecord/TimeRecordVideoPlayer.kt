/*
 * Shows a video card: while inactive it draws the cover with a play button, and once active it
 * binds one shared ExoPlayer from TimeRecordPlayerHolder to a PlayerView and lets
 * TimeRecordActivePlaybackDriver load and play the URL. The card's aspect ratio comes from
 * rememberTimeRecordVideoAspectRatio, which loads the cover through Sketch and replaces a fallback
 * ratio once the image size is known. Player events come back as callbacks that set the card's
 * finished and first-frame flags, and these decide whether the cover is drawn over the video.
 * Because the player is shared, a ticket check lets only the newest active card stop and clear it
 * when it is disposed.
 */
package com.brinobex.elderly.general.ui.timerecord

import android.view.LayoutInflater
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import cn.velravel.common.kt.logE
import com.github.panpf.sketch.LocalPlatformContext
import com.github.panpf.sketch.request.ImageRequest
import com.github.panpf.sketch.request.ImageResult
import com.brinobex.elderly.general.R
import com.brinobex.elderly.general.ui.theme.ElderlyGeneralTheme
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay

private const val TimeRecordVideoLogTag = "时光记视频播放"

private const val TimeRecordControllerAutoHideDelayMs = 5_000L

private const val TimeRecordProgressPollIntervalMs = 500L

private const val TimeRecordPlaybackStartDelayMs = 2_000L

private const val TimeRecordPortraitAspectRatio = 3f / 4f

private const val TimeRecordLandscapeAspectRatio = 16f / 9f

private val TimeRecordVideoCornerShape = RoundedCornerShape(12.dp)

/**
 * Usage media with movie content; the driver passes these with focus handling turned on only when
 * playback is not muted.
 */
val TimeRecordMediaAudioAttributes = AudioAttributes.Builder()

    .setUsage(C.USAGE_MEDIA)

    .setContentType(C.AUDIO_CONTENT_TYPE_MOVIE)

    .build()

/**
 * 时光记视频：异步读取封面宽高，按封面比例（或横竖屏默认比例）确定视频宽高比。
 */

@Composable

internal fun rememberTimeRecordVideoAspectRatio(

    coverUrl: String?,

    fallback: Float,

    matchCoverRatio: Boolean,

): Float {

    // Keyed on coverUrl only, so a new fallback alone does not replace a ratio already held; the
    // fallback is returned until the cover load succeeds.
    var ratio by remember(coverUrl) { mutableStateOf(fallback) }

    val platformContext = LocalPlatformContext.current

    val appContext = remember(platformContext) { platformContext.applicationContext }

    val sketch = remember(appContext) { TimeRecordSketchProvider.get(appContext) }

    // The load reruns when the Sketch instance or coverUrl changes; a change to matchCoverRatio
    // alone does not restart it.
    LaunchedEffect(sketch, coverUrl) {

        if (coverUrl.isNullOrBlank()) return@LaunchedEffect

        // Any failure, or a result that is not Success, yields null and leaves the fallback ratio
        // in place.
        val result = try {

            val request = ImageRequest(appContext, coverUrl)

            sketch.execute(request) as? ImageResult.Success
        } catch (e: CancellationException) {

            // Cancellation is rethrown so that leaving composition or a key change ends the
            // coroutine instead of being treated as a failed load.
            throw e
        } catch (e: Exception) {

            null
        }

        result?.let {

            val width = it.imageInfo.width

            val height = it.imageInfo.height

            // A zero or negative size is ignored. Example: a 1920x1080 cover gives 1920/1080 ≈
            // 1.78 when matching the cover, otherwise the 16:9 preset; a 1080x1440 or a square
            // 1000x1000 cover gives the 3:4 preset, since only width > height counts as landscape.
            if (width > 0 && height > 0) {

                ratio = if (matchCoverRatio) {

                    width.toFloat() / height
                } else if (width > height) {

                    TimeRecordLandscapeAspectRatio
                } else {

                    TimeRecordPortraitAspectRatio
                }
            }
        }
    }

    return ratio
}

/**

 * 时光记视频：未激活时显示封面与播放按钮，激活后由 [TimeRecordActivePlaybackDriver] 驱动共享播放器。
 */

@Composable

fun TimeRecordVideoPlayer(

    videoUrl: String,

    coverUrl: String?,

    durationSeconds: Int,

    isActive: Boolean,

    aspectRatio: Float = TimeRecordLandscapeAspectRatio,

    onRequestPlay: () -> Unit,

    onPlaybackFinished: () -> Unit,

    /**
     * 播放态点击视频表面时的自定义行为；传 `null` 回退到默认的 [ExoPlayer.togglePlayPause]。
     */

    onActiveSurfaceClick: (() -> Unit)? = null,

    modifier: Modifier = Modifier,

) {

    val context = LocalContext.current

    // matchCoverRatio is false here, so the card is always either 16:9 or 3:4 once a cover has
    // loaded.
    val resolvedAspect = rememberTimeRecordVideoAspectRatio(
        coverUrl = coverUrl,
        fallback = aspectRatio,
        matchCoverRatio = false,
    )

    // Keyed on isActive as well, so each activation starts with the cover shown again until the
    // player reports a rendered frame.
    var firstFrameReady by remember(videoUrl, isActive) { mutableStateOf(false) }

    // Kept across activations of the same URL; the effect below clears it when the card becomes
    // active again, so a replay brings the PlayerView back.
    var finished by remember(videoUrl) { mutableStateOf(false) }

    LaunchedEffect(videoUrl, isActive) {
        if (isActive) {
            finished = false
        }
    }

    // One player for every card; the update block below decides which PlayerView is attached to
    // it.
    val sharedPlayer = remember { TimeRecordPlayerHolder.get(context) }

    Box(
        modifier = modifier
            .fillMaxWidth()
            .aspectRatio(resolvedAspect)
            .clip(TimeRecordVideoCornerShape)
            .background(if (isActive) Color.Black else TimeRecordMediaBackground),
    ) {
        // After playback ends the PlayerView leaves composition, and its onRelease detaches the
        // shared player from that view.
        if (!finished) {
            AndroidView(

                factory = { viewContext ->

                    val playerView =

                        LayoutInflater.from(viewContext)

                            .inflate(R.layout.view_timerecord_player, null, false) as PlayerView

                    playerView.setKeepContentOnPlayerReset(false)

                    playerView

                },

                modifier = Modifier.fillMaxSize(),

                onRelease = { playerView -> playerView.player = null },

                update = { playerView ->

                    // 只有激活项绑定共享播放器
                    val target = if (isActive) sharedPlayer else null

                    if (playerView.player != target) {

                        // Assigned only when it changes, so recompositions do not rebind the same
                        // player to the view's surface again and again.
                        playerView.player = target
                    }
                },
            )
        }

        // The cover hides the black surface before the first frame and takes its place after the
        // end; without a cover URL the bare surface shows.
        if ((finished || !firstFrameReady) && !coverUrl.isNullOrBlank()) {

            TimeRecordImage(
                url = coverUrl,
                modifier = Modifier.matchParentSize(),
            )
        }

        when {
            !isActive -> {

                Box(

                    modifier =

                        Modifier

                            .matchParentSize()

                            .clickable(onClick = onRequestPlay),

                    contentAlignment = Alignment.Center,

                ) {

                    Image(

                        painter = painterResource(R.drawable.ic_timerecord_video_play),

                        contentDescription = "播放",

                        modifier = Modifier.size(80.dp),

                        contentScale = ContentScale.Crop,
                    )
                }
            }

            else -> {

                // The ticket is taken once for each stay in the active branch and is compared
                // against the latest one when the driver is disposed.
                val driverToken = remember { TimeRecordPlayerHolder.acquireTicket() }

                TimeRecordActivePlaybackDriver(
                    videoUrl = videoUrl,
                    durationSeconds = durationSeconds,
                    player = sharedPlayer,
                    controllerState = null,
                    muted = true,
                    loop = false,
                    onPlaybackFinished = {

                        finished = true

                        onPlaybackFinished()
                    },

                    onSurfaceClick = onActiveSurfaceClick ?: {

                        if (sharedPlayer.playbackState == Player.STATE_ENDED) {

                            finished = false
                        }

                        sharedPlayer.togglePlayPause()
                    },

                    onFirstFrameRendered = { firstFrameReady = true },

                    onPlayerDispose = {

                        // 只有最新取得票据的一方才停止并清空共享播放器
                        if (TimeRecordPlayerHolder.isLatest(driverToken)) {

                            // A card that was deactivated after another card took a newer ticket
                            // skips this, so it does not stop video the newer card has just
                            // loaded.
                            sharedPlayer.stop()

                            sharedPlayer.clearMediaItems()
                        }
                    },
                )
            }
        }
    }
}

@Composable

internal fun TimeRecordActivePlaybackDriver(

    videoUrl: String,

    durationSeconds: Int,

    player: ExoPlayer,

    controllerState: TimeRecordVideoControllerState?,

    muted: Boolean,

    loop: Boolean,

    onPlaybackFinished: () -> Unit,

    onSurfaceClick: (() -> Unit)?,

    onFirstFrameRendered: () -> Unit,

    onPlayerDispose: () -> Unit,

) {

    var isPlaying by remember { mutableStateOf(true) }

    var positionMs by remember { mutableLongStateOf(0L) }

    // Starts from the caller's duration, e.g. 90 seconds gives 90_000 ms, until the player reports
    // a real duration.
    var durationMs by remember { mutableLongStateOf(durationSeconds.toLong() * 1000L) }

    var isPlayerReady by remember(videoUrl) { mutableStateOf(false) }

    // The listener is registered once for each player and URL, so it reads these holders to call
    // the caller's newest lambdas instead of the ones captured at registration.
    val currentOnPlaybackFinished by rememberUpdatedState(onPlaybackFinished)
    val currentOnFirstFrameRendered by rememberUpdatedState(onFirstFrameRendered)
    val currentOnPlayerDispose by rememberUpdatedState(onPlayerDispose)
    // Taken on the first composition only, so the logged READY and first-frame times count from
    // when this driver first appeared.
    val loadStartedAt = remember { System.currentTimeMillis() }

    if (controllerState != null) {

        // Wrapped in remember so the same lambda instances are kept until the player changes.
        controllerState.onTogglePlayPause = remember(player) { { player.togglePlayPause() } }

        controllerState.onSeekTo = remember(player) { { target: Long -> player.seekTo(target) } }
    }

    // Keyed on player and URL: a new URL removes the old listener and runs the dispose callback,
    // then loads the new item from scratch.
    DisposableEffect(player, videoUrl) {

        val listener = object : Player.Listener {

            override fun onIsPlayingChanged(playing: Boolean) {

                isPlaying = playing

                controllerState?.isPlaying = playing
            }

            override fun onRenderedFirstFrame() {

                logE(
                    "firstFrame after ${System.currentTimeMillis() - loadStartedAt}ms, url=$videoUrl",
                    TimeRecordVideoLogTag,
                )

                currentOnFirstFrameRendered()
            }

            override fun onPlaybackStateChanged(playbackState: Int) {
                if (playbackState == Player.STATE_READY) {

                    isPlayerReady = true

                    logE(
                        "READY after ${System.currentTimeMillis() - loadStartedAt}ms",
                        TimeRecordVideoLogTag,
                    )
                }

                // While the media is still loading the duration is TIME_UNSET, so the caller's
                // value is kept until it is known.
                if (playbackState == Player.STATE_READY && player.duration != C.TIME_UNSET) {

                    durationMs = player.duration

                    controllerState?.durationMs = player.duration
                }

                if (playbackState == Player.STATE_ENDED) {

                    currentOnPlaybackFinished()
                }
            }

            override fun onPlayerError(error: PlaybackException) {

                logE("时光记视频播放失败：$videoUrl，${error.message}", TimeRecordVideoLogTag)

                // Errors are reported as finished too, so the card falls back to its cover rather
                // than staying on a black surface.
                currentOnPlaybackFinished()
            }
        }

        player.addListener(listener)

        // The second argument turns audio-focus handling off when muted, so silent playback does
        // not take focus from other apps.
        player.setAudioAttributes(TimeRecordMediaAudioAttributes, !muted)

        player.volume = if (muted) 0f else 1f

        // With REPEAT_MODE_ONE the player restarts the item instead of entering STATE_ENDED, so
        // the finished callback does not fire for a loop.
        player.repeatMode = if (loop) Player.REPEAT_MODE_ONE else Player.REPEAT_MODE_OFF

        player.setMediaItem(MediaItem.fromUri(videoUrl))

        player.prepare()

        // Playback begins as soon as prepare reaches the ready state; no explicit play call is
        // needed.
        player.playWhenReady = true

        onDispose {

            player.removeListener(listener)

            // Runs after the listener has been removed, so no player event reaches this driver
            // once it is being torn down.
            currentOnPlayerDispose()
        }
    }

    // Polls every 500 ms for as long as the driver stays composed; the loop ends only when
    // composition cancels the coroutine.
    LaunchedEffect(player) {

        while (true) {

            // Clamped so a negative position never reaches the controller's progress display.
            positionMs = player.currentPosition.coerceAtLeast(0L)

            if (player.duration != C.TIME_UNSET) {

                durationMs = player.duration
            }

            controllerState?.positionMs = positionMs

            controllerState?.durationMs = durationMs

            delay(TimeRecordProgressPollIntervalMs)
        }
    }

    // The player is only paused when the lifecycle owner pauses; nothing here resumes it on
    // ON_RESUME.
    LifecycleEventEffect(
        Lifecycle.Event.ON_PAUSE,
    ) {

        player.pause()
    }

    // A transparent full-size layer over the video that takes every tap on the surface.
    Box(

        modifier =

            Modifier

                .fillMaxSize()

                .clickable {

                    if (onSurfaceClick != null) {

                        onSurfaceClick()
                    } else {

                        player.togglePlayPause()
                    }
                },
    )
}

private fun ExoPlayer.togglePlayPause() {

    if (isPlaying) {

        pause()

    } else {

        // When the player is not playing, togglePlayPause goes here either to resume or to restart
        // playback that has finished.
        resumeOrReplay(this)
    }
}

private fun resumeOrReplay(player: ExoPlayer) {

    // A finished item would stay at its end, so it is rewound to the start before play is called.
    if (player.playbackState == Player.STATE_ENDED) {

        player.seekTo(0L)
    }

    player.play()
}

internal fun formatPlaybackTime(timeMs: Long): String {

    // Cut down to whole seconds and kept at zero or above. Example: 125_400 ms gives 125 s, shown
    // as "2:05"; a negative time gives "0:00".
    val totalSec = (timeMs / 1000L).toInt().coerceAtLeast(0)

    val min = totalSec / 60

    val sec = totalSec % 60

    // Minutes are not padded and can go past 59, e.g. 3_700_000 ms gives "61:40".
    return "$min:${sec.toString().padStart(2, '0')}"
}

@Preview(showBackground = true)

@Composable

private fun TimeRecordVideoPlayerCoverPreview() {

    ElderlyGeneralTheme {}
}

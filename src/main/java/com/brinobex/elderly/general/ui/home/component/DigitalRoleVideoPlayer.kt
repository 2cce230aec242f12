/*
 * Shows a muted video inside a Compose layout through an embedded PlayerView, using a player
 * obtained from DigitalRolePlayerPool, and covers it with a cached first-frame image until the
 * player has rendered its own first frame for the current URL. A player listener records that URL
 * in renderedVideoUrl. That state gates both playWhenReady and the onFirstFrameReady callback, so
 * playback starts only once the current video is on screen. One effect swaps or restarts the media
 * item when the URL, repeat flag or playbackKey changes, and another recomputes play state from
 * activity and the host lifecycle.
 */
package com.brinobex.elderly.general.ui.home.component

import android.view.LayoutInflater
import android.view.TextureView
import android.view.ViewOutlineProvider
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView
import cn.velravel.common.kt.logE
import com.brinobex.elderly.general.R
import com.brinobex.elderly.general.player.DigitalVideoFirstFrameCache

/**
 * 数字人视频播放器。
 */
@OptIn(androidx.media3.common.util.UnstableApi::class)
@Composable
internal fun DigitalRoleVideoPlayer(
    videoUrl: String?,
    isActive: Boolean,
    canPrepare: Boolean = true,
    repeatVideo: Boolean = true,
    playbackKey: DigitalRolePlaybackKey? = null,
    onVideoFinished: () -> Unit = {},
    onFirstFrameReady: () -> Unit = {},
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current
    // 跟踪宿主生命周期：ON_PAUSE 时停止播放，ON_RESUME 时恢复。
    val isLifecycleActive = remember { mutableStateOf(true) }
    LifecycleEventEffect(Lifecycle.Event.ON_PAUSE) {
        isLifecycleActive.value = false
    }
    LifecycleEventEffect(Lifecycle.Event.ON_RESUME) {
        isLifecycleActive.value = true
    }
    // These holders let the listener, which is registered once per player, read the latest
    // callbacks and flags without being re-registered on each recomposition.
    val currentOnVideoFinished = rememberUpdatedState(onVideoFinished)
    // listener 中用它确认 player 当前的媒体仍是目标视频，避免快速切换时误标记为已渲染。
    val currentVideoUrl = rememberUpdatedState(videoUrl?.trim())
    val currentRepeatVideo = rememberUpdatedState(repeatVideo)
    val currentIsActive = rememberUpdatedState(isActive)
    val currentOnFirstFrameReady = rememberUpdatedState(onFirstFrameReady)
    // Keyed on context, so a new context acquires another player; the old player's
    // DisposableEffect then disposes and hands it to recycle.
    val player = remember(context) { DigitalRolePlayerPool.acquire(context) }
    // Trimmed URL whose first frame this player has shown; it is recreated as null for each new
    // player instance.
    val renderedVideoUrl = remember(player) { mutableStateOf<String?>(null) }
    val attachedPlayerView = remember(player) { mutableStateOf<PlayerView?>(null) }
    // The playbackKey last applied to the player; a different key on the same URL forces a restart
    // from zero.
    val preparedPlaybackKey = remember(player) { mutableStateOf<DigitalRolePlaybackKey?>(null) }
    // 去掉首尾空白后的视频地址，空串视为无视频。
    val cleanVideoUrl = videoUrl?.trim()?.takeIf { it.isNotEmpty() }
    // 每次重组都确保静音。
    SideEffect { player.volume = 0f }
    // 第一帧缓存：先取内存中已有的，再异步加载一次（更新 state 触发重组）。
    val firstFrameBitmap = remember(cleanVideoUrl) {
        mutableStateOf(cleanVideoUrl?.let { DigitalVideoFirstFrameCache.peek(it) })
    }
    LaunchedEffect(cleanVideoUrl) {
        if (cleanVideoUrl != null) {
            firstFrameBitmap.value = DigitalVideoFirstFrameCache.load(context, cleanVideoUrl)
        }
    }

    // This reruns whenever any key changes, so onFirstFrameReady can fire again for an already
    // rendered video, for example when only repeatVideo toggles.
    LaunchedEffect(isActive, renderedVideoUrl.value, cleanVideoUrl, repeatVideo) {
        if (isActive && cleanVideoUrl != null && renderedVideoUrl.value == cleanVideoUrl) {
            currentOnFirstFrameReady.value.invoke()
        }
    }

    // 挂载 ExoPlayer listener：
    // - onRenderedFirstFrame：缓存第一帧并记录已渲染的视频地址
    // - onPlaybackStateChanged(STATE_ENDED)：非重复播放且处于激活状态时通知播放结束
    // - onPlayerError：非重复播放且激活时通知结束，否则重新设置媒体重试
    DisposableEffect(player) {
        val listener = object : Player.Listener {
            override fun onRenderedFirstFrame() {
                // Media items are built from trimmed URLs in the prepare effect, so a plain string
                // compare with currentVideoUrl identifies the expected item.
                val attachedUrl = player.currentMediaItem?.localConfiguration?.uri?.toString()
                if (attachedUrl == null || attachedUrl != currentVideoUrl.value) {
                    // 当前 player 上的媒体不是期望的视频（例如已经切到下一个视频）
                    return
                }
                // Later first-frame callbacks for the same URL, such as after a seek or loop, are
                // ignored once it is recorded.
                if (attachedUrl == renderedVideoUrl.value) return
                val textureView = attachedPlayerView.value?.videoSurfaceView as? TextureView
                // Capture is needed only when the surface is a TextureView and nothing is cached
                // yet; otherwise the URL is marked rendered at once.
                if (textureView != null && DigitalVideoFirstFrameCache.peek(attachedUrl) == null) {
                    // Waits for the next animation frame and one more message-queue turn before
                    // reading the texture, then re-checks the URL, the player's item and the
                    // surface view, since any of them may have changed in between.
                    textureView.postOnAnimation {
                        textureView.post {
                            if (currentVideoUrl.value != attachedUrl) return@post
                            val currentUrl = player.currentMediaItem?.localConfiguration?.uri?.toString()
                            if (currentUrl != attachedUrl) return@post
                            if (attachedPlayerView.value?.videoSurfaceView !== textureView) return@post
                            DigitalVideoFirstFrameCache.capture(context, attachedUrl, textureView)
                            // Marking the URL after capture keeps the overlay up and playWhenReady
                            // false until the frame has been taken.
                            renderedVideoUrl.value = attachedUrl
                        }
                    }
                } else {
                    renderedVideoUrl.value = attachedUrl
                }
            }

            override fun onPlaybackStateChanged(state: Int) {
                // Only a non-repeating, active video reports its end; inactive or looping players
                // ignore STATE_ENDED.
                if (state != Player.STATE_ENDED || currentRepeatVideo.value || !currentIsActive.value) {
                    return
                }
                val attachedUrl = player.currentMediaItem?.localConfiguration?.uri?.toString()
                if (attachedUrl == currentVideoUrl.value) {
                    currentOnVideoFinished.value.invoke()
                }
            }

            override fun onPlayerError(error: PlaybackException) {
                // Clearing this makes the control effect set playWhenReady false and brings the
                // first-frame overlay back.
                renderedVideoUrl.value = null
                val failedUrl = player.currentMediaItem?.localConfiguration?.uri?.toString()
                logE("数字人视频播放失败：$failedUrl，${error.message}", TAG)
                // Looping or inactive players retry the same URL, while an active one-shot video
                // is treated as finished; a blank URL gets no retry.
                if (currentRepeatVideo.value || !currentIsActive.value) {
                    if (!failedUrl.isNullOrBlank()) {
                        // 重新设置媒体，让 ExoPlayer 重试。
                        player.setMediaItem(MediaItem.fromUri(failedUrl))
                        player.prepare()
                    }
                    return
                }
                currentOnVideoFinished.value.invoke()
            }
        }
        player.addListener(listener)
        onDispose {
            player.removeListener(listener)
            // The listener is removed before recycling, so the returned player keeps no callback
            // into this composition.
            DigitalRolePlayerPool.recycle(player)
        }
    }

    LaunchedEffect(player, videoUrl, canPrepare, repeatVideo, playbackKey) {
        player.repeatMode = if (repeatVideo) Player.REPEAT_MODE_ONE else Player.REPEAT_MODE_OFF
        val cleanUrl = videoUrl?.trim()?.takeIf { it.isNotBlank() }
        if (cleanUrl == null) {
            renderedVideoUrl.value = null
            // Stopping and clearing drops any old frame; with renderedVideoUrl null, playWhenReady
            // stays false.
            player.stop()
            player.clearMediaItems()
            return@LaunchedEffect
        }
        // canPrepare=false 时不准备新媒体，保留当前画面。
        if (!canPrepare) {
            return@LaunchedEffect
        }
        val currentItem = player.currentMediaItem?.localConfiguration?.uri?.toString()
        // A new URL resets the rendered state, so the overlay returns and playback waits for the
        // new first frame.
        if (currentItem != cleanUrl) {
            renderedVideoUrl.value = null
            player.setMediaItem(MediaItem.fromUri(cleanUrl))
            player.prepare()
        } else if (
            preparedPlaybackKey.value != playbackKey ||
            !repeatVideo ||
            player.playbackState == Player.STATE_ENDED
        ) {
            // For example, with the same URL and repeatVideo false, each rerun (say canPrepare
            // turning true) replays the clip from the start; a new playbackKey on the same URL
            // restarts it too.
            player.seekTo(0L)
            // After an error or stop the player is idle, and seeking alone would not load the
            // media again.
            if (player.playbackState == Player.STATE_IDLE) {
                player.prepare()
            }
        } else if (player.playbackState == Player.STATE_IDLE) {
            player.prepare()
        }
        // The early returns skip this line, so a key that arrives while canPrepare is false still
        // causes a restart once preparing is allowed.
        preparedPlaybackKey.value = playbackKey
    }

    // 播放控制。以下输入变化时重新计算 playWhenReady：
    //   - isActive：true = 当前选中；false = 非活跃，不播放
    //   - isLifecycleActive：true = 宿主处于前台；false = 已暂停，不播放
    //   - renderedVideoUrl/cleanVideoUrl：只有当前视频的第一帧已 render 才能播放（避免黑帧闪屏）
    LaunchedEffect(
        player,
        isActive,
        isLifecycleActive.value,
        renderedVideoUrl.value,
        cleanVideoUrl
    ) {
        // For example, while active and resumed with clean URL "a" and nothing rendered, this is
        // false; when the listener records "a" it becomes true.
        player.playWhenReady =
            isActive &&
                isLifecycleActive.value &&
                cleanVideoUrl != null &&
                renderedVideoUrl.value == cleanVideoUrl
        // 非活跃且已就绪时回到开头。
        if (!isActive && player.playbackState == Player.STATE_READY) {
            // An inactive player is rewound so that it starts from the beginning when it becomes
            // active again.
            player.seekTo(0L)
        }
    }
    Box(
        modifier = modifier
            .clipToBounds()
            .background(Color.Black)
    ) {
        // Both factory and update store the view in attachedPlayerView so the listener can reach
        // its TextureView for capture.
        AndroidView(
            factory = { viewContext ->
                val view = LayoutInflater.from(viewContext).inflate(
                    R.layout.view_digital_role_player,
                    null,
                    false
                ) as PlayerView
                view.resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FIT
                view.outlineProvider = ViewOutlineProvider.BOUNDS
                view.clipToOutline = true
                view.clipChildren = true
                view.clipToPadding = true
                view.player = player
                attachedPlayerView.value = view
                view
            },
            modifier = Modifier
                .fillMaxSize()
                .clipToBounds(),
            update = { playerView ->
                attachedPlayerView.value = playerView
                playerView.resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FIT
                playerView.outlineProvider = ViewOutlineProvider.BOUNDS
                playerView.clipToOutline = true
                playerView.clipChildren = true
                playerView.clipToPadding = true
                if (playerView.player !== player) {
                    // Assigned only when it differs, which avoids rebinding the same player on
                    // every update.
                    playerView.player = player
                }
            },
            onRelease = { playerView ->
                if (attachedPlayerView.value === playerView) {
                    // Compared by identity so that releasing an old view never clears a newer one
                    // that is already attached.
                    attachedPlayerView.value = null
                }
                playerView.player = null
            }
        )
        // 第一帧到来前盖第一帧图，避免从黑屏"突变"播放视频带来的顿感。
        if (renderedVideoUrl.value != cleanVideoUrl) {
            // If no frame is cached yet, the black background shows until the video renders.
            firstFrameBitmap.value?.let { bitmap ->
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .background(Color.Black)
                ) {
                    Image(
                        bitmap = bitmap.asImageBitmap(),
                        contentDescription = null,
                        modifier = Modifier.fillMaxSize(),
                        contentScale = ContentScale.Fit
                    )
                }
            }
        }
    }
}

/**
 * 静音并禁用音频轨道。
 */
internal fun ExoPlayer.silenceOriginalAudio() {
    // Besides zero volume, the audio track type is disabled in track selection, so audio tracks
    // are not selected.
    volume = 0f
    trackSelectionParameters = trackSelectionParameters
        .buildUpon()
        .setTrackTypeDisabled(C.TRACK_TYPE_AUDIO, true)
        .build()
}

/**
 * Log tag used when reporting playback errors from the listener.
 */
private const val TAG = "数字人视频播放"

private const val BUFFER_MIN_MS = 2000

private const val BUFFER_MAX_MS = 3000

private const val BUFFER_FOR_PLAYBACK_MS = 200

private const val BUFFER_FOR_REBUFFER_MS = 500

/**
 * 512 * 1024 equals 524,288 bytes.
 */
private const val TARGET_BUFFER_BYTES = 512 * 1024

/*
 * Keeps one process-wide queue of idle ExoPlayer instances: acquire takes from the front, recycle
 * appends to the back, and releaseAll empties it. A player belongs to its caller until it is
 * recycled. The deque has no locking, so all calls must come from one thread.
 */
package com.brinobex.elderly.general.ui.home.component

import android.content.Context
import androidx.media3.common.Player
import androidx.media3.exoplayer.DefaultLoadControl
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import com.brinobex.elderly.general.player.DigitalVideoCache
import kotlin.collections.ArrayDeque

/**
 * 数字人视频 ExoPlayer 复用池
 *
 * 设计：
 * - acquire(context) 获取一个可用的 player，池为空时新建
 * - recycle(player) 播放完毕时归池复用
 * - 池上限 MAX_POOL_SIZE，超出直接 release
 */
@androidx.media3.common.util.UnstableApi
internal object DigitalRolePlayerPool {

    private const val MAX_POOL_SIZE = 4

    private val pool = ArrayDeque<ExoPlayer>()

    /**
     * 从池中获取一个 ExoPlayer，若池为空则同步创建
     */
    fun acquire(context: Context): ExoPlayer {
        // 尝试从池中取出一个有效的 player
        while (pool.isNotEmpty()) {
            val player = pool.removeFirst()
            // Players that ended in an error are released and skipped, and a failing release is
            // ignored so the search goes on.
            if (player.playerError != null) {
                runCatching { player.release() }
                continue
            }
            player.silenceOriginalAudio()
            return player
        }
        // 池中无可用，同步创建
        val app = context.applicationContext
        // Keeps 2 to 3 seconds buffered, starts after 0.2 s or 0.5 s after a rebuffer, with time
        // limits taking priority over the 512 KB byte target.
        val loadControl = DefaultLoadControl.Builder()
            .setBufferDurationsMs(
                2_000, 3_000, 200, 500
            )
            .setTargetBufferBytes(512 * 1024)
            .setPrioritizeTimeOverSizeThresholds(true)
            .build()
        // Built on the application context, with media loaded through DigitalVideoCache's data
        // source factory.
        val player = ExoPlayer.Builder(app)
            .setLoadControl(loadControl)
            .setMediaSourceFactory(
                DefaultMediaSourceFactory(DigitalVideoCache.dataSourceFactory(app))
            )
            .build().apply {
                // Loops the current item and stays paused until the caller starts it.
                repeatMode = Player.REPEAT_MODE_ONE
                this.silenceOriginalAudio()
                playWhenReady = false
            }
        return player
    }

    /**
     * 播放完毕后归还 player 到池中
     */
    fun recycle(player: ExoPlayer) {
        // Every returned player is paused, stopped and emptied before it is pooled or released.
        player.playWhenReady = false
        player.stop()
        player.clearMediaItems()
        if (player.playerError != null) {
            runCatching { player.release() }
            return
        }
        // With four players already idle, the extra one is released.
        if (pool.size < MAX_POOL_SIZE) {
            pool.addLast(player)
        } else {
            player.release()
        }
    }

    /**
     * 释放池中所有 player
     */
    fun releaseAll() {
        // Each release is wrapped so that one failure does not keep the rest from being freed.
        while (pool.isNotEmpty()) {
            runCatching { pool.removeFirst().release() }
        }
    }
}

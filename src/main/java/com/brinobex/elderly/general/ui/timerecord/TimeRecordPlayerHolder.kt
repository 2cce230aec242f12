/*
 * Keeps a single process-wide ExoPlayer, built lazily on the application context with cached media
 * loading and audio-focus handling. It also hands out increasing tickets so callers can check
 * whether their request is still the newest.
 */
package com.brinobex.elderly.general.ui.timerecord

import android.content.Context
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import com.brinobex.elderly.general.player.DigitalVideoCache
import java.util.concurrent.atomic.AtomicLong

object TimeRecordPlayerHolder {
    @Volatile
    private var player: ExoPlayer? = null
    private val ticketGenerator = AtomicLong(0L)

    /**
     * The newest ticket is the counter itself, so after tickets 3 and then 4 are
     * taken, isLatest(3) is false and isLatest(4) is true.
     */
    fun acquireTicket(): Long = ticketGenerator.incrementAndGet()

    fun isLatest(ticket: Long): Boolean = ticketGenerator.get() == ticket

    fun get(context: Context): ExoPlayer {
        // The volatile read skips the lock once the player exists. The second check inside the
        // lock stops two racing threads from each building one.
        return player ?: synchronized(this) {
            player ?: ExoPlayer.Builder(context.applicationContext)
                .setMediaSourceFactory(
                    DefaultMediaSourceFactory(
                        DigitalVideoCache.dataSourceFactory(context.applicationContext)
                    )
                )
                .build()
                .apply {
                    setAudioAttributes(TimeRecordMediaAudioAttributes, /* handleAudioFocus= */ true)
                    // The player does not start on its own; a caller must set playWhenReady.
                    playWhenReady = false
                    player = this
                }
        }
    }
}

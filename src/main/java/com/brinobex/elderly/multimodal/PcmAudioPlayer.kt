/*
 * Plays 16-bit mono PCM chunks through a streaming AudioTrack that is built on first use. Every
 * write runs on one background thread, so chunks play in the order they arrive. Callers can
 * enqueue chunks and queue a callback that runs once everything written has been heard, and they
 * can pause, resume, reset or release from any thread. One lock and its condition guard the track
 * and the frame counters, and pause parks writers on that condition. A generation counter, bumped
 * by reset and release, makes any task queued before the bump exit without touching the new track.
 */
package com.brinobex.elderly.multimodal

import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioTrack
import android.util.Log
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

/**
 * onPlaybackData runs on the player thread, once per chunk, just before that chunk's first write.
 * sampleRate both configures the track and converts remaining frames into wait times.
 */
internal class PcmAudioPlayer(
    private val sampleRate: Int,
    private val onPlaybackData: (ByteArray) -> Unit,
) {
    /**
     * A single thread runs tasks in FIFO order, so an afterDrained queued after an enqueue only
     * starts once that chunk is fully written.
     */
    private val executor = Executors.newSingleThreadExecutor { runnable ->
        Thread(runnable, "bailian-pcm-player")
    }
    private val playbackLock = ReentrantLock()
    private val playbackResumed = playbackLock.newCondition()
    private var audioTrack: AudioTrack? = null
    /**
     * Counts frames written since the startPlaybackHeadFrames snapshot, and subtracting the played
     * frames gives what is still buffered.
     */
    private var writtenFrames = 0L
    private var startPlaybackHeadFrames = 0L
    @Volatile
    private var released = false
    // 每次 reset/release 递增，让已排队的旧任务失效
    @Volatile
    private var generation = 0L
    @Volatile
    private var paused = false

    val isPaused: Boolean
        get() = paused

    fun enqueue(data: ByteArray) {
        if (released || data.isEmpty()) return
        // The copy lets the caller reuse its buffer as soon as this returns.
        val audioBytes = data.copyOf()
        // Captured now, so a reset before the task runs turns it into a no-op.
        val ownerGeneration = generation
        executor.execute {
            writeChunk(audioBytes, ownerGeneration)
        }
    }

    /**
     * The block runs on the player thread only if no reset or release happens between this call
     * and the moment draining ends.
     */
    fun afterDrained(block: () -> Unit) {
        val ownerGeneration = generation
        if (released) return
        executor.execute {
            if (waitUntilDrained(ownerGeneration) && !released && ownerGeneration == generation) {
                block()
            }
        }
    }

    /**
     * Returns true only when this call changes the state. Paused is set even with no track, so the
     * next write waits, and if track.pause throws, the state is left unchanged.
     */
    fun pause(): Boolean = playbackLock.withLock {
        if (released || paused) return false
        val didPause = runCatching {
            audioTrack?.pause()
            paused = true
            true
        }.getOrDefault(false)
        didPause
    }

    fun resume(): Boolean = playbackLock.withLock {
        if (released || !paused) return false
        val didResume = runCatching {
            audioTrack?.play()
            paused = false
            // Wakes writers and drain waiters parked in the paused loop.
            playbackResumed.signalAll()
            true
        }.getOrDefault(false)
        didResume
    }

    fun reset() {
        var trackToRelease: AudioTrack? = null
        playbackLock.withLock {
            if (released) return
            // The new generation stops every queued or running task from the old stream, and the
            // next enqueued chunk builds a fresh track.
            generation += 1
            paused = false
            trackToRelease = audioTrack
            audioTrack = null
            writtenFrames = 0
            startPlaybackHeadFrames = 0
            playbackResumed.signalAll()
        }
        // Teardown runs outside the lock, so pause, flush and release of the old track do not
        // block other callers.
        releaseTrack(trackToRelease)
    }

    fun release() {
        playbackLock.withLock {
            if (released) return
            released = true
            generation += 1
            paused = false
            playbackResumed.signalAll()
        }
        // Teardown is queued behind earlier tasks, which see isCurrent false and return. shutdown
        // still runs queued tasks but accepts no new ones.
        executor.execute {
            val trackToRelease = playbackLock.withLock {
                val track = audioTrack
                audioTrack = null
                track
            }
            releaseTrack(trackToRelease)
        }
        executor.shutdown()
    }

    private fun writeChunk(data: ByteArray, ownerGeneration: Long) {
        var offset = 0
        var didEmitPlaybackData = false
        var retryAttempts = 0

        // A write of 1920 bytes advances offset by 1920 and writtenFrames by 960. A result of 0
        // waits briefly and retries, and a negative result or exception discards the track and
        // retries on a new one.
        while (offset < data.size && isCurrent(ownerGeneration)) {
            val written = runCatching {
                playbackLock.withLock {
                    while (paused && isCurrent(ownerGeneration)) {
                        playbackResumed.await()
                    }
                    if (!isCurrent(ownerGeneration)) {
                        // withLock and runCatching are inline, so this returns from writeChunk
                        // itself and drops the rest of the chunk.
                        return
                    }
                    val track = obtainTrackLocked()
                    // Needed for a newly built track, which starts out stopped.
                    if (track.playState != AudioTrack.PLAYSTATE_PLAYING) {
                        track.play()
                    }
                    // The flag keeps the callback to once per chunk even when the write loop runs
                    // several times.
                    if (!didEmitPlaybackData) {
                        onPlaybackData(data)
                        didEmitPlaybackData = true
                    }
                    track.write(data, offset, data.size - offset, AudioTrack.WRITE_NON_BLOCKING)
                }
            }.getOrElse { error ->
                Log.e(TAG, "AudioTrack 写入异常，准备重建播放器", error)
                // Maps exceptions to a negative code so they take the rebuild branch.
                AudioTrack.ERROR_INVALID_OPERATION
            }

            when {
                written > 0 -> {
                    offset += written
                    retryAttempts = 0
                    playbackLock.withLock {
                        writtenFrames += written / BytesPerFrame
                    }
                }
                written == 0 -> {
                    playbackLock.withLock {
                        // This timed wait ends early if resume, reset or release signals.
                        if (isCurrent(ownerGeneration) && !paused) {
                            playbackResumed.await(WriteRetryDelayMillis, TimeUnit.MILLISECONDS)
                        }
                    }
                }
                else -> {
                    Log.e(TAG, "AudioTrack 写入失败 code=$written，准备重建播放器")
                    discardCurrentTrack()
                    retryAttempts += 1
                    // One rebuild is allowed. The first failure sets the count to 1 and retries,
                    // and a second failure makes it 2 and abandons the chunk.
                    if (retryAttempts > MaxTrackRecreateAttempts) return
                }
            }
        }
    }

    private fun discardCurrentTrack() {
        val trackToRelease = playbackLock.withLock {
            val track = audioTrack
            audioTrack = null
            writtenFrames = 0
            startPlaybackHeadFrames = 0
            track
        }
        releaseTrack(trackToRelease)
    }

    private fun releaseTrack(track: AudioTrack?) {
        track?.let {
            // Each step is wrapped on its own, so a failing pause still lets flush and release
            // run.
            runCatching { it.pause() }
            runCatching { it.flush() }
            runCatching { it.release() }
        }
    }

    /**
     * Returns true once all written frames have played, or false if a reset or release made
     * ownerGeneration stale.
     */
    private fun waitUntilDrained(ownerGeneration: Long): Boolean {
        while (isCurrent(ownerGeneration)) {
            val remainingFrames = playbackLock.withLock {
                while (paused && isCurrent(ownerGeneration)) {
                    playbackResumed.await()
                }
                if (!isCurrent(ownerGeneration)) {
                    return false
                }
                // Clamped so a head position below the snapshot never counts as negative progress.
                val playedFrames = (safePlaybackHeadFramesLocked() - startPlaybackHeadFrames).coerceAtLeast(0L)
                (writtenFrames - playedFrames).coerceAtLeast(0L)
            }
            if (remainingFrames == 0L) {
                playbackLock.withLock {
                    // Rebases the counters at this point, so the next drain counts only frames
                    // written after it.
                    resetPlaybackProgressLocked()
                }
                return true
            }

            // At a 16000 Hz rate, 8000 remaining frames give 500 ms, which is clamped to 100 ms.
            // 160 frames give 10 ms, which is raised to 20 ms.
            val waitMillis = (remainingFrames * 1000L / sampleRate).coerceIn(
                DrainPollMinMillis,
                DrainPollMaxMillis,
            )
            playbackLock.withLock {
                if (isCurrent(ownerGeneration) && !paused) {
                    playbackResumed.await(waitMillis, TimeUnit.MILLISECONDS)
                }
            }
        }
        return false
    }

    /**
     * The caller must hold playbackLock, and the existing track is reused while one is set.
     */
    private fun obtainTrackLocked(): AudioTrack {
        audioTrack?.let { return it }

        val minBufferSize = AudioTrack.getMinBufferSize(
            sampleRate,
            AudioFormat.CHANNEL_OUT_MONO,
            AudioFormat.ENCODING_PCM_16BIT,
        ).coerceAtLeast(1)

        val track = AudioTrack.Builder()
            .setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .build(),
            )
            .setAudioFormat(
                AudioFormat.Builder()
                    .setSampleRate(sampleRate)
                    .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                    .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                    .build(),
            )
            .setBufferSizeInBytes(minBufferSize * DemoBufferCount)
            .setTransferMode(AudioTrack.MODE_STREAM)
            .setSessionId(AudioManager.AUDIO_SESSION_ID_GENERATE)
            .build()

        audioTrack = track
        // A new track starts counting from its own current head position.
        resetPlaybackProgressLocked()
        return track
    }

    private fun resetPlaybackProgressLocked() {
        writtenFrames = 0
        startPlaybackHeadFrames = safePlaybackHeadFramesLocked()
    }

    private fun safePlaybackHeadFramesLocked(): Long = runCatching {
        // Reads as 0 when there is no track or reading the position throws.
        audioTrack?.playbackHeadPosition?.toLong() ?: 0L
    }.getOrDefault(0L)

    private fun isCurrent(ownerGeneration: Long): Boolean {
        return !released && ownerGeneration == generation
    }

    private companion object {
        const val TAG = "PcmAudioPlayer"
        /**
         * One 16-bit mono sample is 2 bytes per frame.
         */
        const val BytesPerFrame = 2
        const val DemoBufferCount = 2
        const val DrainPollMinMillis = 20L
        const val DrainPollMaxMillis = 100L
        const val WriteRetryDelayMillis = 10L
        const val MaxTrackRecreateAttempts = 1
    }
}

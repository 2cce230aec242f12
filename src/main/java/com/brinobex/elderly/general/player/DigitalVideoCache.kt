/*
 * Keeps one shared on-disk LRU cache of digital-human videos and builds media3 data sources that
 * read through it, so playback, full prewarm and partial preload all fill and reuse the same
 * cached bytes. The cache is created lazily under double-checked locking on first use. If creation
 * fails, data sources fall back to plain HTTP and the cache-only helpers return early or report
 * zero. prewarm downloads a URL list one file at a time on the IO dispatcher and reports progress,
 * preload reads only a prefix, and remove and cachedBytes find entries by the same default cache
 * key the data sources use.
 */
package com.brinobex.elderly.general.player

import android.content.Context
import android.net.Uri
import androidx.media3.common.C
import androidx.media3.database.StandaloneDatabaseProvider
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DataSpec
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.datasource.cache.CacheDataSource
import androidx.media3.datasource.cache.CacheKeyFactory
import androidx.media3.datasource.cache.LeastRecentlyUsedCacheEvictor
import androidx.media3.datasource.cache.SimpleCache
import cn.velravel.common.kt.logE
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

/**
 * 数字人视频磁盘缓存。
 *
 * 播放、预热与预加载都复用同一份磁盘缓存，减少重复拉取。
 */
object DigitalVideoCache {

    private const val TAG = "数字人视频缓存"
    private const val CACHE_DIR_NAME = "digital_role_videos"
    /**
     * 256 MiB cap; past it the LRU evictor drops the least recently used content.
     */
    private const val MAX_CACHE_BYTES = 256L * 1024L * 1024L
    private const val CONNECT_TIMEOUT_MS = 10_000
    private const val READ_TIMEOUT_MS = 10_000
    private const val DEFAULT_BUFFER_SIZE = 64 * 1024
    /**
     * Throttles byte-progress callbacks in downloadFully so one is not sent for every 64 KB
     * buffer.
     */
    private const val PROGRESS_REPORT_INTERVAL_MS = 120L
    /** 预加载默认只读取前 512KB。 */
    private const val PRELOAD_MAX_BYTES = 512L * 1024L

    /**
     * Volatile so the unlocked fast-path read in cache() sees an instance published by another
     * thread.
     */
    @Volatile
    private var cache: SimpleCache? = null

    data class PrewarmProgress(
        val completedFiles: Int,
        val totalFiles: Int,
        val currentBytes: Long,
        val currentTotalBytes: Long,
    ) {
        /**
         * Overall progress counts the current file's partial bytes as a fraction of one file:
         * completed 1 of 4 with 50 of 100 bytes gives (1 + 0.5) / 4 = 0.375. An unknown length
         * gives whole-file steps only, and an empty list reports 1.
         */
        val fraction: Float
            get() = when {
                totalFiles <= 0 -> 1f
                currentTotalBytes <= 0L -> (completedFiles.toFloat() / totalFiles).coerceIn(0f, 1f)
                else -> (
                    (completedFiles + (currentBytes.toFloat() / currentTotalBytes).coerceIn(0f, 1f)) /
                        totalFiles.toFloat()
                    ).coerceIn(0f, 1f)
            }
    }

    fun dataSourceFactory(context: Context): DataSource.Factory {
        val upstream = DefaultHttpDataSource.Factory()
            .setAllowCrossProtocolRedirects(true)
            .setConnectTimeoutMs(CONNECT_TIMEOUT_MS)
            .setReadTimeoutMs(READ_TIMEOUT_MS)

        // Without a cache the plain HTTP factory is returned, so playback still works online.
        val simpleCache = cache(context.applicationContext) ?: return upstream

        // FLAG_IGNORE_CACHE_ON_ERROR sends reads upstream instead of failing when the cache
        // errors.
        return CacheDataSource.Factory()
            .setCache(simpleCache)
            .setUpstreamDataSourceFactory(upstream)
            .setFlags(CacheDataSource.FLAG_IGNORE_CACHE_ON_ERROR)
            .setUpstreamPriority(C.PRIORITY_DOWNLOAD)
    }

    suspend fun prewarm(
        context: Context,
        urls: List<String>,
        onProgress: (PrewarmProgress) -> Unit,
    ) {
        // Trims, drops blanks and duplicates, so each video is fetched and counted once and
        // totalFiles is the deduplicated size.
        val videoUrls = urls.mapNotNull { it.trim().takeIf(String::isNotBlank) }.distinct()
        if (videoUrls.isEmpty()) return

        val appContext = context.applicationContext
        val dataSourceFactory = dataSourceFactory(appContext)

        withContext(Dispatchers.IO) {
            videoUrls.forEachIndexed { index, url ->
                currentCoroutineContext().ensureActive()
                // Each file reports a start at index, then byte updates, then index + 1, so a
                // failed file still advances the completed count.
                onProgress(PrewarmProgress(index, videoUrls.size, 0L, 0L))
                // A failure is logged per URL and the loop moves on to the remaining videos.
                runCatching {
                    downloadFully(
                        context = appContext,
                        dataSourceFactory = dataSourceFactory,
                        url = url,
                    ) { bytesRead, totalBytes ->
                        onProgress(PrewarmProgress(index, videoUrls.size, bytesRead, totalBytes))
                    }
                }.onFailure {
                    logE("数字人视频预热失败：$url，${it.message}", TAG)
                }
                onProgress(PrewarmProgress(index + 1, videoUrls.size, 0L, 0L))
            }
        }
    }

    /**
     * 预加载视频：只预取前 [maxBytes] 个字节落入磁盘缓存。
     */
    suspend fun preload(context: Context, url: String?, maxBytes: Long = PRELOAD_MAX_BYTES) {
        // A null or blank URL returns without doing any work.
        val target = url?.trim()?.takeIf(String::isNotBlank) ?: return
        val appContext = context.applicationContext
        val dataSourceFactory = dataSourceFactory(appContext)
        withContext(Dispatchers.IO) {
            runCatching {
                val источник = dataSourceFactory.createDataSource()
                try {
                    источник.open(DataSpec.Builder().setUri(Uri.parse(target)).build())
                    val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
                    var totalRead = 0L
                    // Stops once at least maxBytes are read, which can overshoot by up to one
                    // buffer.
                    while (totalRead < maxBytes) {
                        val read = источник.read(buffer, 0, buffer.size)
                        if (read == C.RESULT_END_OF_INPUT) break
                        totalRead += read.toLong()
                    }
                } finally {
                    // Errors from close are swallowed so they don't replace the read outcome.
                    runCatching { источник.close() }
                }
            }.onFailure {
                logE("数字人视频预加载失败：$target，${it.message}", TAG)
            }
        }
    }

    fun remove(context: Context, urls: Collection<String>) {
        if (urls.isEmpty()) return
        val simpleCache = cache(context.applicationContext) ?: return
        urls.forEach { rawUrl ->
            val url = rawUrl.trim().takeIf(String::isNotBlank) ?: return@forEach
            runCatching {
                // CacheKeyFactory.DEFAULT is also the key CacheDataSource.Factory uses unless told
                // otherwise, so this hits the entries that playback wrote.
                simpleCache.removeResource(cacheKey(url))
            }.onFailure {
                logE("数字人视频缓存清理失败：$url，${it.message}", TAG)
            }
        }
    }

    /** 返回从文件开头起连续已缓存的字节数。 */
    fun cachedBytes(context: Context, url: String): Long {
        val simpleCache = cache(context.applicationContext) ?: return 0L
        return runCatching {
            var currentPosition = 0L
            // Spans arrive ordered by position, and each one that starts at or before the covered
            // end extends it: [0,100), [100,250) and [400,500) give 250.
            for (span in simpleCache.getCachedSpans(cacheKey(url))) {
                if (span.position > currentPosition) break
                currentPosition = maxOf(currentPosition, span.position + span.length)
            }
            // Any error from the cache lookup yields 0.
            currentPosition
        }.getOrDefault(0L)
    }

    private fun cache(context: Context): SimpleCache? {
        cache?.let { return it }
        return synchronized(this) {
            // Re-checked inside the lock so two threads can't each build a SimpleCache on the same
            // folder, which SimpleCache rejects.
            cache?.let { return@synchronized it }
            runCatching {
                SimpleCache(
                    File(context.cacheDir, CACHE_DIR_NAME),
                    LeastRecentlyUsedCacheEvictor(MAX_CACHE_BYTES),
                    StandaloneDatabaseProvider(context),
                ).also {
                    // Only a successful instance is stored, so a failed creation is tried again on
                    // the next call.
                    cache = it
                }
            }.onFailure {
                logE("数字人视频缓存初始化失败，将降级为在线加载：${it.message}", TAG)
            }.getOrNull()
        }
    }

    private fun cacheKey(url: String): String {
        return CacheKeyFactory.DEFAULT.buildCacheKey(
            DataSpec.Builder().setUri(Uri.parse(url)).build(),
        )
    }

    private suspend fun downloadFully(
        context: Context,
        dataSourceFactory: DataSource.Factory,
        url: String,
        onProgress: (bytesRead: Long, totalBytes: Long) -> Unit,
    ) {
        val dataSource = dataSourceFactory.createDataSource()
        try {
            // open returns the resolved length or LENGTH_UNSET, and unknown becomes 0, which
            // disables the skip check and byte-based fraction.
            val totalBytes = dataSource.open(DataSpec.Builder().setUri(Uri.parse(url)).build()).takeIf { it != C.LENGTH_UNSET.toLong() } ?: 0L
            // If contiguous cached bytes already cover the whole length, reading is skipped and
            // completion is reported at once.
            if (totalBytes > 0L && cachedBytes(context, url) >= totalBytes) {
                onProgress(totalBytes, totalBytes)
                return
            }
            var bytesRead = 0L
            val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
            var lastProgressUpdateAt = 0L
            while (true) {
                // Checked per buffer so cancelling prewarm stops mid-file.
                currentCoroutineContext().ensureActive()
                val read = dataSource.read(buffer, 0, buffer.size)
                if (read == C.RESULT_END_OF_INPUT) break
                bytesRead += read.toLong()
                val now = System.currentTimeMillis()
                // lastProgressUpdateAt starts at 0, so the first read always reports.
                if (now - lastProgressUpdateAt >= PROGRESS_REPORT_INTERVAL_MS) {
                    lastProgressUpdateAt = now
                    onProgress(bytesRead, totalBytes)
                }
            }
            // Final report carries the exact count even when the last update was throttled.
            onProgress(bytesRead, totalBytes)
        } finally {
            runCatching { dataSource.close() }
        }
    }

}

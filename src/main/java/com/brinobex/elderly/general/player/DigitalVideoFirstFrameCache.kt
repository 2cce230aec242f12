/*
 * Keeps the first frame of each digital-human video, so the player can cover the black surface with
 * it until the video renders. Frames live in a small in-memory LRU keyed by URL and as JPEG files
 * under the cache directory, so a later start shows them too. peek reads memory only, load also
 * reads the file on the IO dispatcher, and capture copies the TextureView's current frame into both.
 */
package com.brinobex.elderly.general.player

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.LruCache
import android.view.TextureView
import cn.velravel.common.kt.logE
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

object DigitalVideoFirstFrameCache {

    private const val TAG = "数字人视频首帧"
    private const val CACHE_DIR_NAME = "digital_role_first_frames"
    private const val MAX_MEMORY_FRAMES = 8

    private val memory = LruCache<String, Bitmap>(MAX_MEMORY_FRAMES)
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    fun peek(url: String): Bitmap? = memory.get(url)

    suspend fun load(context: Context, url: String): Bitmap? {
        peek(url)?.let { return it }
        return withContext(Dispatchers.IO) {
            val file = frameFile(context, url)
            if (!file.exists()) return@withContext null
            runCatching { BitmapFactory.decodeFile(file.absolutePath) }.getOrNull()
                ?.also { memory.put(url, it) }
        }
    }

    fun capture(context: Context, url: String, textureView: TextureView) {
        val bitmap = runCatching { textureView.bitmap }.getOrNull() ?: return
        memory.put(url, bitmap)
        val file = frameFile(context, url)
        scope.launch {
            runCatching {
                file.parentFile?.mkdirs()
                file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.JPEG, 85, it) }
            }.onFailure { logE("首帧保存失败：$url，${it.message}", TAG) }
        }
    }

    private fun frameFile(context: Context, url: String): File =
        File(File(context.applicationContext.cacheDir, CACHE_DIR_NAME), "${url.hashCode().toUInt()}.jpg")
}

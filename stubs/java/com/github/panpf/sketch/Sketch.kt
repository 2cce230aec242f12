// Stand-in for the Sketch 4 image loader (com.github.panpf.sketch.Sketch): loads http(s)/file/content/android.resource images with BitmapFactory.
package com.github.panpf.sketch

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.util.LruCache
import com.github.panpf.sketch.request.ImageInfo
import com.github.panpf.sketch.request.ImageRequest
import com.github.panpf.sketch.request.ImageResult
import java.io.File
import java.io.IOException
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

class Sketch(context: Context) {
    private val context: Context = context.applicationContext ?: context

    /** Loads and decodes the request's image on Dispatchers.IO; failures come back as ImageResult.Error. */
    suspend fun execute(request: ImageRequest): ImageResult = withContext(Dispatchers.IO) {
        try {
            val uri = request.uri?.takeIf { it.isNotBlank() } ?: throw IOException("Empty image uri")
            val key = "$uri@${request.sizeMultiplier}"
            // Only this process-wide memory cache exists here; Sketch also keeps disk caches, so
            // in this stub every new process downloads http images again.
            val bitmap = memoryCache.get(key) ?: decode(readBytes(uri), request.sizeMultiplier).also {
                memoryCache.put(key, it)
            }
            ImageResult.Success(request, bitmap, ImageInfo(bitmap.width, bitmap.height))
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            ImageResult.Error(request, e)
        }
    }

    private fun readBytes(uri: String): ByteArray {
        val parsed = Uri.parse(uri)
        return when (parsed.scheme?.lowercase()) {
            "http", "https" -> httpClient.newCall(Request.Builder().url(uri).build()).execute().use { response ->
                if (!response.isSuccessful) throw IOException("HTTP ${response.code} for $uri")
                response.body.bytes()
            }
            "file" -> File(parsed.path ?: throw IOException("No path in $uri")).readBytes()
            "content", "android.resource" -> context.contentResolver.openInputStream(parsed)?.use { it.readBytes() }
                ?: throw IOException("Cannot open $uri")
            null -> File(uri).readBytes()
            else -> throw IOException("Unsupported image uri $uri")
        }
    }

    /** Samples down by powers of two until the image fits the screen times sizeMultiplier. */
    private fun decode(bytes: ByteArray, sizeMultiplier: Float): Bitmap {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) throw IOException("Undecodable image")
        val metrics = context.resources.displayMetrics
        val limit = (maxOf(metrics.widthPixels, metrics.heightPixels, 1) * sizeMultiplier).coerceAtLeast(1f)
        var sample = 1
        // The bound is the screen's longer side times sizeMultiplier, not the target's size: with
        // 2400 and 1, a 6000-pixel side gives 6000/2 = 3000 ≥ 2400, so sample 2, then 1500 < 2400
        // stops.
        while (maxOf(bounds.outWidth, bounds.outHeight) / (sample * 2) >= limit) sample *= 2
        val options = BitmapFactory.Options().apply { inSampleSize = sample }
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.size, options)
            ?: throw IOException("Undecodable image")
    }

    private companion object {
        val httpClient: OkHttpClient by lazy { OkHttpClient() }

        /** Small in-memory cache shared by every Sketch, sized in KiB to an eighth of the heap. */
        val memoryCache = object : LruCache<String, Bitmap>((Runtime.getRuntime().maxMemory() / 1024 / 8).toInt()) {
            override fun sizeOf(key: String, value: Bitmap): Int = value.byteCount / 1024
        }
    }
}

// Stand-in for RxHttp (JitPack-only), written for this project: the members this app calls, over OkHttp.
package rxhttp.wrapper.cache

import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.File
import java.io.IOException
import java.security.MessageDigest
import okhttp3.Interceptor
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.Protocol
import okhttp3.Response
import okhttp3.ResponseBody.Companion.toResponseBody

/**
 * Response bodies on disk, one file per cache key (named by the key's MD5). Each file holds the
 * time it was written, the content type and the body bytes. Past maxSize the oldest files go.
 */
class ResponseCache internal constructor(private val directory: File, private val maxSize: Long) {

    /** Deletes every stored response. */
    @Synchronized
    fun removeAll() {
        directory.listFiles()?.forEach { it.delete() }
    }

    @Synchronized
    internal fun get(key: String, validTime: Long): Entry? {
        val file = fileFor(key)
        if (!file.isFile) return null
        return try {
            DataInputStream(file.inputStream().buffered()).use { input ->
                val savedAt = input.readLong()
                val contentType = input.readUTF()
                val body = input.readBytes()
                if (System.currentTimeMillis() - savedAt > validTime) null
                else Entry(contentType.ifEmpty { null }, body)
            }
        } catch (e: IOException) {
            null
        }
    }

    @Synchronized
    internal fun put(key: String, contentType: String?, body: ByteArray) {
        directory.mkdirs()
        DataOutputStream(fileFor(key).outputStream().buffered()).use { out ->
            out.writeLong(System.currentTimeMillis())
            out.writeUTF(contentType.orEmpty())
            out.write(body)
        }
        trim()
    }

    private fun trim() {
        val files = directory.listFiles()?.filter { it.isFile }?.sortedBy { it.lastModified() } ?: return
        var total = files.sumOf { it.length() }
        for (file in files) {
            if (total <= maxSize) break
            total -= file.length()
            file.delete()
        }
    }

    private fun fileFor(key: String): File {
        val digest = MessageDigest.getInstance("MD5").digest(key.toByteArray())
        return File(directory, digest.joinToString("") { "%02x".format(it) })
    }

    internal class Entry(val contentType: String?, val body: ByteArray)
}

/** Per-request cache settings, carried to CacheInterceptor as a request tag. */
internal class CacheStrategy(val key: String, val validTime: Long, val mode: CacheMode)

/** Serves ONLY_CACHE from the cache and stores 2xx bodies for NETWORK_SUCCESS_WRITE_CACHE. */
internal class CacheInterceptor(private val cache: ResponseCache) : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        val strategy = request.tag(CacheStrategy::class.java) ?: return chain.proceed(request)
        when (strategy.mode) {
            CacheMode.ONLY_NETWORK -> return chain.proceed(request)
            CacheMode.ONLY_CACHE -> {
                val entry = cache.get(strategy.key, strategy.validTime)
                    ?: throw IOException("Cache read failed: no valid entry for key ${strategy.key}")
                return Response.Builder()
                    .request(request)
                    .protocol(Protocol.HTTP_1_1)
                    .code(200)
                    .message("OK")
                    .body(entry.body.toResponseBody(entry.contentType?.toMediaTypeOrNull()))
                    .build()
            }
            CacheMode.NETWORK_SUCCESS_WRITE_CACHE -> {
                val response = chain.proceed(request)
                if (!response.isSuccessful) return response
                val contentType = response.body.contentType()
                val bytes = response.body.use { it.bytes() }
                cache.put(strategy.key, contentType?.toString(), bytes)
                return response.newBuilder().body(bytes.toResponseBody(contentType)).build()
            }
        }
    }
}

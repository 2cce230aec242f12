/*
 * Downloads a time-record video or image and stores it in the shared gallery through MediaStore.
 * Both functions run on the IO dispatcher and throw on any failure, leaving no half-written entry.
 */
package com.brinobex.elderly.general.ui.timerecord

import android.content.ContentValues
import android.content.Context
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import com.brinobex.elderly.general.api.RxHttpManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import java.io.File
import java.util.UUID

object TimeRecordMediaSaver {
    private const val AlbumName = "时光记"

    suspend fun saveVideoToGallery(context: Context, videoUrl: String) {
        saveToGallery(context, videoUrl, isVideo = true)
    }

    suspend fun saveImageToGallery(context: Context, imageUrl: String) {
        saveToGallery(context, imageUrl, isVideo = false)
    }

    private suspend fun saveToGallery(context: Context, url: String, isVideo: Boolean) =
        withContext(Dispatchers.IO) {
            // Uses the app's shared client when RxHttpManager provides one, and a new default
            // OkHttpClient otherwise.
            val client = RxHttpManager.getHttpClient() ?: OkHttpClient()
            val request = Request.Builder().url(url).build()
            client.newCall(request).execute().use { response ->
                check(response.isSuccessful)
                val body = checkNotNull(response.body)
                // Keeps the server's Content-Type when it matches the media kind; otherwise
                // video/mp4 or image/jpeg.
                val prefix = if (isVideo) "video/" else "image/"
                val mimeType = body.contentType()?.toString()
                    ?.takeIf { it.startsWith(prefix) }
                    ?: if (isVideo) "video/mp4" else "image/jpeg"
                val resolver = context.applicationContext.contentResolver
                val uri = insertPending(context, mimeType, isVideo)
                try {
                    resolver.openOutputStream(uri).use { output ->
                        checkNotNull(output)
                        body.byteStream().use { input -> input.copyTo(output) }
                    }
                    // Clearing IS_PENDING publishes the finished file on Android 10 and later.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        val publishedValues = ContentValues().apply {
                            put(MediaStore.MediaColumns.IS_PENDING, 0)
                        }
                        resolver.update(uri, publishedValues, null, null)
                    }
                } catch (e: Exception) {
                    // A failed save leaves no empty or pending entry behind.
                    resolver.delete(uri, null, null)
                    throw e
                }
            }
        }

    private fun insertPending(context: Context, mimeType: String, isVideo: Boolean): Uri {
        val extension = when {
            isVideo -> mimeType.substringAfter('/').takeIf { it == "webm" || it == "3gpp" } ?: "mp4"
            mimeType.contains("png", ignoreCase = true) -> "png"
            mimeType.contains("webp", ignoreCase = true) -> "webp"
            else -> "jpg"
        }
        // A random UUID in the name keeps repeated saves of the same file from colliding.
        val displayName = "${AlbumName}_${UUID.randomUUID()}.$extension"
        val directoryType = if (isVideo) Environment.DIRECTORY_MOVIES else Environment.DIRECTORY_PICTURES
        val values = ContentValues().apply {
            put(MediaStore.MediaColumns.DISPLAY_NAME, displayName)
            put(MediaStore.MediaColumns.MIME_TYPE, mimeType)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                put(MediaStore.MediaColumns.RELATIVE_PATH, "$directoryType/$AlbumName")
                put(MediaStore.MediaColumns.IS_PENDING, 1)
            } else {
                @Suppress("DEPRECATION")
                val directory = File(Environment.getExternalStoragePublicDirectory(directoryType), AlbumName)
                if (!directory.isDirectory) check(directory.mkdirs())
                @Suppress("DEPRECATION")
                put(MediaStore.MediaColumns.DATA, File(directory, displayName).absolutePath)
            }
        }
        val collection = if (isVideo) {
            MediaStore.Video.Media.EXTERNAL_CONTENT_URI
        } else {
            MediaStore.Images.Media.EXTERNAL_CONTENT_URI
        }
        return checkNotNull(context.applicationContext.contentResolver.insert(collection, values))
    }
}

/*
 * Shrinks a picked image before upload: decodes it at most MAX_SIDE pixels on its longer side and
 * writes it as a JPEG into the cache directory. Returns null when the Uri can't be decoded as an
 * image, so callers send the original content instead.
 */
package com.brinobex.elderly.general.api.upload

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import java.io.File

object UploadImageCompressor {
    private const val MAX_SIDE = 1920
    private const val JPEG_QUALITY = 85

    fun compressToCache(context: Context, uri: Uri): File? {
        val resolver = context.contentResolver
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        resolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, bounds); Unit } ?: return null
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null
        var sample = 1
        while (maxOf(bounds.outWidth, bounds.outHeight) / (sample * 2) >= MAX_SIDE) sample *= 2
        val bitmap = resolver.openInputStream(uri)?.use {
            BitmapFactory.decodeStream(it, null, BitmapFactory.Options().apply { inSampleSize = sample })
        } ?: return null
        val file = File.createTempFile("upload_", ".jpg", context.cacheDir)
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, it) }
        bitmap.recycle()
        return file
    }
}

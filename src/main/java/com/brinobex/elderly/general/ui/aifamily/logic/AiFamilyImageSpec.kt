/*
 * Checks whether an image fits the upload limits: at most 20 MiB, a short side of at least 240 px,
 * a long side of at most 8000 px, and a long side no more than eight times the short side. The
 * suspend overload reads the dimensions and byte size from a content Uri on the IO dispatcher,
 * then passes them to the pure overload.
 */
package com.brinobex.elderly.general.ui.aifamily.logic

import android.content.ContentResolver
import android.content.Context
import android.graphics.BitmapFactory
import android.net.Uri
import android.provider.OpenableColumns
import kotlin.math.max
import kotlin.math.min
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

const val AiFamilyImageMaxBytes = 20L * 1024 * 1024
const val AiFamilyImageMinSidePx = 240
const val AiFamilyImageMaxSidePx = 8000
const val AiFamilyImageMaxAspectRatio = 8L

fun isAiFamilyImageSpecValid(width: Int, height: Int, sizeBytes: Long): Boolean {
    if (width <= 0 || height <= 0 || sizeBytes <= 0) return false
    val shortSide = min(width, height)
    val longSide = max(width, height)
    // For example, 300x2400 passes because 2400 <= 300*8, but 299x2400 fails on the short side;
    // the Long ratio makes the product Long, so it cannot overflow Int.
    return shortSide >= AiFamilyImageMinSidePx && longSide <= AiFamilyImageMaxSidePx &&
        longSide <= shortSide * AiFamilyImageMaxAspectRatio &&
        sizeBytes <= AiFamilyImageMaxBytes
}

suspend fun isAiFamilyImageSpecValid(context: Context, uri: Uri): Boolean = withContext(Dispatchers.IO) {
    runCatching {
        val resolver = context.applicationContext.contentResolver
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        // Only the bounds are decoded, so no pixels are allocated; if the stream does not open or
        // decoding fails, the width stays non-positive and the check rejects it.
        resolver.openInputStream(uri)?.use { stream ->
            BitmapFactory.decodeStream(stream, null, bounds)
        }
        // Size: provider metadata first, then the file descriptor, then counting bytes up to the limit.
        val size = queryOpenableSize(resolver, uri)
            ?: resolver.openAssetFileDescriptor(uri, "r")?.use { it.length.takeIf { length -> length > 0 } }
            ?: resolver.openInputStream(uri)?.use { stream ->
                var total = 0L
                val buffer = ByteArray(32768)
                while (true) {
                    val read = stream.read(buffer)
                    if (read < 0) break
                    total += read
                    // Counting stops once the limit is passed, so a huge stream is not read to the
                    // end, and the total still fails the size rule.
                    if (total > AiFamilyImageMaxBytes) break
                }
                total
            }
        // If no size source answered, the result is false, and any thrown exception also becomes
        // false.
        size?.let { isAiFamilyImageSpecValid(bounds.outWidth, bounds.outHeight, it) } == true
    }.getOrDefault(false)
}

/**
 * Returns null for an empty cursor, a missing or null column, or a size of zero or less, so the
 * caller falls through to the next source.
 */
private fun queryOpenableSize(resolver: ContentResolver, uri: Uri): Long? =
    resolver.query(uri, arrayOf(OpenableColumns.SIZE), null, null, null)?.use { cursor ->
        if (!cursor.moveToFirst()) return@use null
        val column = cursor.getColumnIndex(OpenableColumns.SIZE)
        if (column < 0 || cursor.isNull(column)) null else cursor.getLong(column).takeIf { it > 0 }
    }

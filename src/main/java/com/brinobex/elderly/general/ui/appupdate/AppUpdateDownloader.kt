/*
 * Downloads the update APK named by AppUpdateInfo.apkUrl into the app's cache directory, which
 * the FileProvider shares (xml/file_paths), and reports whole-percent progress while it copies.
 */
package com.brinobex.elderly.general.ui.appupdate

import android.content.Context
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * APK 下载器：下载到缓存目录，返回安装包文件。
 */
object AppUpdateDownloader {

    /**
     * 下载失败时抛出异常，由 AppUpdateManager 转为失败态。
     */
    suspend fun downloadApk(
        context: Context,
        info: AppUpdateInfo,
        onProgress: (Int) -> Unit
    ): File {
        // The whole download and copy run on the IO dispatcher; the block returns the written
        // file.
        val apkFile = withContext(Dispatchers.IO) {
            val dir = File(context.cacheDir, "app_update").apply { mkdirs() }
            // The file is named by version code, so downloading the same version again overwrites
            // update_42.apk rather than adding a file.
            val target = File(dir, "update_${info.latestVersionCode}.apk")
            val connection = URL(info.apkUrl).openConnection() as HttpURLConnection
            // Allows 15 s to connect and 30 s for each read before a timeout is thrown.
            connection.connectTimeout = 15_000
            connection.readTimeout = 30_000
            try {
                connection.connect()
                // A status outside 2xx throws an IllegalStateException through error(), and the
                // finally block still disconnects.
                if (connection.responseCode !in 200..299) {
                    error("下载失败：HTTP ${connection.responseCode}")
                }
                // 接口给出的包大小优先，其次使用响应头长度；都未知时不回报中间进度。
                val total = info.packageSize?.takeIf { it > 0L }
                    ?: connection.contentLengthLong.takeIf { it > 0L }
                // Starts at -1 so that the first percent computed, even 0, is reported.
                var lastProgress = -1
                connection.inputStream.use { input ->
                    target.outputStream().use { output ->
                        val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
                        var copied = 0L
                        while (true) {
                            val read = input.read(buffer)
                            if (read < 0) break
                            output.write(buffer, 0, read)
                            copied += read
                            if (total != null) {
                                // With total 2,000,000 and copied 500,000 this gives 25; coerceIn
                                // caps it at 100 if more bytes arrive than the declared size.
                                val progress = (copied * 100 / total).toInt().coerceIn(0, 100)
                                if (progress != lastProgress) {
                                    lastProgress = progress
                                    // Switches to Main only when the whole percent changes, so a
                                    // known size gives at most 101 calls.
                                    withContext(Dispatchers.Main) { onProgress(progress) }
                                }
                            }
                        }
                    }
                }
            } finally {
                connection.disconnect()
            }
            target
        }
        // Reports 100 after the copy in every case, including when no total was known and nothing
        // was reported during the copy.
        onProgress(100)
        return apkFile
    }
}

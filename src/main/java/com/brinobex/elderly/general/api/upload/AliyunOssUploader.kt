/*
 * Uploads one image straight to Aliyun OSS with a PostObject form: the server's upload policy
 * (v2/health/report/upload/token) gives the host, the signed policy and one public URL per image;
 * the object key is that URL's path, so the uploaded file ends up at the URL the report uses.
 */
package com.brinobex.elderly.general.api.upload

import android.content.Context
import android.net.Uri
import com.brinobex.elderly.general.api.RxHttpManager
import com.google.gson.annotations.SerializedName
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Takes any Context but keeps only its application context, which upload uses both for the
 * compressor's cache file and for reading the Uri.
 */
class AliyunOssUploader(context: Context) {
    private val appContext = context.applicationContext

    /**
     * Maps the policy JSON by the SerializedName keys; upload reads host, accessId, policy and
     * signature, and the caller passes one of the urls as remoteUrl.
     */
    data class Policy(
        @SerializedName("host") val host: String = "",
        @SerializedName("accessid") val accessId: String = "",
        @SerializedName("policy") val policy: String = "",
        @SerializedName("signature") val signature: String = "",
        @SerializedName("urls") val urls: List<String> = emptyList(),
    )

    /**
     * Carries remoteUrl back unchanged, since the object key is taken from that URL's path.
     */
    data class Result(val url: String)

    /**
     * Runs on the IO dispatcher because compressing, reading the image and the blocking OkHttp
     * execute all block the thread.
     */
    suspend fun upload(uri: Uri, policy: Policy, remoteUrl: String): Result = withContext(Dispatchers.IO) {
        /**
         * Null when the Uri can't be decoded as an image; the original content is read instead.
         */
        val compressed = UploadImageCompressor.compressToCache(appContext, uri)
        try {
            // Byte source order is the compressed temp file, then the Uri's raw content, and an
            // IOException when neither can be read.
            val bytes = compressed?.readBytes()
                ?: appContext.contentResolver.openInputStream(uri)?.use { it.readBytes() }
                ?: throw IOException("无法读取图片：$uri")
            val body = MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("key", remoteUrl.toHttpUrl().encodedPath.trimStart('/'))
                .addFormDataPart("policy", policy.policy)
                .addFormDataPart("OSSAccessKeyId", policy.accessId)
                .addFormDataPart("signature", policy.signature)
                .addFormDataPart("success_action_status", "200")
                .addFormDataPart("file", "report.jpg", bytes.toRequestBody("image/jpeg".toMediaType()))
                .build()
            // Uses a plain OkHttpClient when RxHttpManager has no client yet.
            val client = RxHttpManager.getHttpClient() ?: OkHttpClient()
            // Any non-2xx status becomes an IOException; use closes the response either way.
            client.newCall(Request.Builder().url(policy.host).post(body).build()).execute().use { response ->
                if (!response.isSuccessful) throw IOException("OSS上传失败：HTTP ${response.code}")
            }
            Result(remoteUrl)
        } finally {
            // Deletes the temp JPEG whether the upload succeeded or threw.
            compressed?.delete()
        }
    }
}

package com.brinobex.elderly.general.share

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.brinobex.elderly.general.api.RxHttpManager
import java.io.ByteArrayOutputStream
import java.net.URI
import java.net.URLEncoder
import okhttp3.OkHttpClient
import okhttp3.Request

private const val ThumbnailSize = 120
private const val ThumbnailQuality = 80
private const val MaxThumbnailBytes = 32 * 1024
private const val MaxTitleLength = 512
private const val MaxDescriptionLength = 1024
private const val AlbumWebpageTransactionPrefix = "album_webpage_"
private const val AiFamilyWebpageTransactionPrefix = "ai_family_echo_"

internal fun isValidWeComCustomerServiceConfig(corpId: String, url: String): Boolean {
    val normalizedCorpId = corpId.trim()
    if (normalizedCorpId.length < 10 || !normalizedCorpId.startsWith("ww")) return false
    return runCatching {
        val parsed = URI(url.trim())
        parsed.scheme.equals("https", ignoreCase = true) &&
            parsed.host.equals("work.weixin.qq.com", ignoreCase = true) &&
            parsed.path.orEmpty().startsWith("/kfid/")
    }.getOrDefault(false)
}

internal fun WeChatAlbumShareRequest.shareTitle(): String =
    title.trim().take(MaxTitleLength)

internal fun WeChatAlbumShareRequest.shareDescription(): String =
    description.trim().take(MaxDescriptionLength)

internal fun WeChatAlbumShareRequest.shareUrl(): String =
    webpageUrl.trim()

internal fun isValidWeChatWebpageUrl(url: String): Boolean =
    runCatching {
        val parsed = URI(url.trim())
        val scheme = parsed.scheme?.lowercase()
        scheme in setOf("http", "https") && parsed.host != null && parsed.host.isNotBlank()
    }.getOrDefault(false)

internal fun isSuccessfulAlbumShareResponse(
    errCode: Int?,
    transaction: String?
): Boolean = errCode == BaseResp.ErrCode.ERR_OK &&
    transaction?.startsWith(AlbumWebpageTransactionPrefix) == true

private fun isSuccessfulAlbumShareResponse(resp: BaseResp?): Boolean =
    isSuccessfulAlbumShareResponse(resp?.errCode, resp?.transaction)

internal fun aiFamilyShareOutcome(
    errCode: Int?,
    transaction: String?
): WeChatAiFamilyShareOutcome? {
    if (transaction?.startsWith(AiFamilyWebpageTransactionPrefix) != true) return null
    return when (errCode) {
        BaseResp.ErrCode.ERR_OK -> WeChatAiFamilyShareOutcome.Completed
        BaseResp.ErrCode.ERR_USER_CANCEL -> WeChatAiFamilyShareOutcome.Cancelled
        else -> WeChatAiFamilyShareOutcome.Failed
    }
}

private fun appendShareQuery(baseUrl: String, params: List<Pair<String, String>>): String {
    val normalizedBaseUrl = baseUrl.trim().trimEnd(*charArrayOf())
    if (normalizedBaseUrl.isBlank()) return ""
    val query = params.joinToString("&") { (key, value) ->
        "$key=${URLEncoder.encode(value, Charsets.UTF_8.name())}"
    }
    val separator = if ("?" in normalizedBaseUrl) "&" else "?"
    return "$normalizedBaseUrl$separator$query"
}

internal fun buildMatchShareUrl(baseUrl: String, teamId: Int?, matchId: Int?): String =
    if (teamId == null || matchId == null) {
        ""
    } else {
        appendShareQuery(
            baseUrl,
            listOf(
                "type" to "1",
                "" to teamId.toString(),
                "match_id" to matchId.toString()
            )
        )
    }

internal fun buildActivityShareUrl(baseUrl: String, month: String?): String =
    month?.trim()?.ifEmpty { null }?.let { value ->
        appendShareQuery(baseUrl, listOf("type" to "2", "tmonth" to value))
    }.orEmpty()

internal fun buildTimeRecordShareUrl(baseUrl: String, messageId: Long?): String =
    if (messageId == null || messageId <= 0L) {
        ""
    } else {
        val normalizedBaseUrl = baseUrl.trim().trimEnd(*charArrayOf())
        if (normalizedBaseUrl.isBlank() || "?" in normalizedBaseUrl) {
            ""
        } else {
            "$normalizedBaseUrl/?share=content&id=$messageId"
        }
    }

internal fun buildAiFamilyShareUrl(baseUrl: String, userId: String?, roleId: Long?): String {
    val normalizedUserId = userId?.trim().orEmpty()
    if (normalizedUserId.isBlank() || roleId == null || roleId <= 0L) return ""
    val normalizedBaseUrl = baseUrl.trim().trimEnd(*charArrayOf())
    if (normalizedBaseUrl.isBlank() || "?" in normalizedBaseUrl) return ""
    val encodedUserId = URLEncoder.encode(normalizedUserId, Charsets.UTF_8.name())
    return "$normalizedBaseUrl/?share=echo&oid=$encodedUserId&role_id=$roleId"
}

internal fun buildThumbnail(context: Context, resourceId: Int): ByteArray? {
    val source = BitmapFactory.decodeResource(context.resources, resourceId) ?: return null
    return buildThumbnail(source)
}

internal fun buildRemoteThumbnail(url: String): ByteArray? {
    if (!isValidWeChatWebpageUrl(url)) return null
    val client = RxHttpManager.getHttpClient() ?: OkHttpClient()
    val request = Request.Builder().url(url).build()
    return runCatching {
        client.newCall(request).execute().use { response ->
            if (!response.isSuccessful) return null
            val bytes = response.body.bytes()
            val bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size) ?: return null
            buildThumbnail(bitmap)
        }
    }.getOrNull()
}

// Scales to a square JPEG and recycles the bitmaps; returns null when the result is too large for WeChat.
private fun buildThumbnail(source: Bitmap): ByteArray? {
    val scaled = Bitmap.createScaledBitmap(source, ThumbnailSize, ThumbnailSize, true)
    val bytes = ByteArrayOutputStream().use { stream ->
        scaled.compress(Bitmap.CompressFormat.JPEG, ThumbnailQuality, stream)
        stream.toByteArray()
    }
    if (scaled !== source) {
        scaled.recycle()
    }
    source.recycle()
    return bytes.takeIf { it.size <= MaxThumbnailBytes }
}

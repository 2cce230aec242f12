/*
 * Wraps the WeChat Open SDK in a process-wide singleton that sends webpage shares, launches mini
 * programs and opens WeCom customer-service chats, and turns SDK responses into results and toast
 * text. Each outgoing call resolves the app id, gets a cached IWXAPI from ensureApi (which returns
 * null until privacy consent exists), checks that WeChat is installed, then calls sendReq. A
 * successful album share stores its report target in shared mutable state, and
 * handleAlbumShareResponse consumes it when the response comes back through handleIntent.
 * Transaction strings carry a prefix so responses can be matched to the feature that sent them.
 */
package com.brinobex.elderly.general.share

import android.content.Context
import android.content.Intent
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram
import com.tencent.mm.opensdk.modelbiz.WXOpenCustomerServiceChat
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import com.brinobex.elderly.general.app.PrivacyConsentManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import com.brinobex.elderly.general.api.RxHttpManager
import java.io.ByteArrayOutputStream
import java.net.URI
import java.net.URLEncoder
import okhttp3.OkHttpClient
import okhttp3.Request

object WeChatShareManager {
    /**
     * api and registeredAppId are only assigned together in ensureApi, so a cached api always
     * belongs to registeredAppId.
     */
    private var api: IWXAPI? = null
    private var registeredAppId: String? = null
    /**
     * Holds at most one target: each successful webpage send overwrites it, and the first album
     * response of any outcome clears it.
     */
    private var pendingReportTarget: WeChatAlbumShareReportTarget? = null

    /**
     * Returns quietly when no app id is configured; registration also waits on privacy consent
     * inside ensureApi.
     */
    fun register(context: Context) {
        val appId = configuredAppId() ?: return
        ensureApi(context, appId)
    }

    /**
     * The transaction is built from the scene, e.g. a Session share gives "album_webpage_session_"
     * plus the current millis, which isAlbumShareResponse later matches by prefix.
     */
    fun shareAlbum(context: Context, request: WeChatAlbumShareRequest): WeChatShareResult =
        sendWebpage(
            context = context,
            title = request.shareTitle(),
            description = request.shareDescription(),
            webpageUrl = request.shareUrl(),
            thumbnailData = request.thumbnailData,
            thumbnailRes = request.thumbnailRes,
            scene = request.scene,
            transaction = "album_webpage_${request.scene.name.lowercase()}_${System.currentTimeMillis()}",
            reportTarget = request.reportTarget
        )

    /**
     * Always targets a chat session with no report target, so a successful send resets
     * pendingReportTarget to null.
     */
    fun shareAiFamilyEcho(
        context: Context,
        title: String,
        description: String,
        webpageUrl: String,
        thumbnailData: ByteArray? = null,
        thumbnailRes: Int? = null
    ): WeChatShareResult =
        sendWebpage(
            context = context,
            title = title,
            description = description,
            webpageUrl = webpageUrl,
            thumbnailData = thumbnailData,
            thumbnailRes = thumbnailRes,
            scene = WeChatShareScene.Session,
            transaction = "ai_family_echo_${System.currentTimeMillis()}"
        )

    private fun sendWebpage(
        context: Context,
        title: String,
        description: String,
        webpageUrl: String,
        thumbnailData: ByteArray?,
        thumbnailRes: Int?,
        scene: WeChatShareScene,
        transaction: String,
        reportTarget: WeChatAlbumShareReportTarget? = null
    ): WeChatShareResult {
        val cleanWebpageUrl = webpageUrl.trim()
        // The trimmed URL is both validated and embedded in the message. Checks run URL, app id,
        // consent, then install state; missing consent surfaces as SendFailed because ensureApi
        // returns null.
        if (!isValidWeChatWebpageUrl(cleanWebpageUrl)) return WeChatShareResult.InvalidWebpageUrl
        val appId = configuredAppId() ?: return WeChatShareResult.MissingAppId
        val wxApi = ensureApi(context, appId) ?: return WeChatShareResult.SendFailed
        if (!wxApi.isWXAppInstalled) return WeChatShareResult.WeChatNotInstalled

        val media = WXMediaMessage(WXWebpageObject(cleanWebpageUrl)).apply {
            // Text is trimmed, then capped: a 600-character title keeps its first 512 characters,
            // and a description keeps at most 1024.
            this.title = title.trim().take(512)
            this.description = description.trim().take(1024)
            // Explicit bytes win over the resource id; if neither yields data, thumbData is left
            // unset.
            val resolvedThumbnail = thumbnailData
                ?: thumbnailRes?.let { buildThumbnail(context, it) }
            if (resolvedThumbnail != null) {
                thumbData = resolvedThumbnail
            }
        }
        val request = SendMessageToWX.Req().apply {
            this.transaction = transaction
            message = media
            this.scene = when (scene) {
                WeChatShareScene.Session -> SendMessageToWX.Req.WXSceneSession
                WeChatShareScene.Timeline -> SendMessageToWX.Req.WXSceneTimeline
            }
        }
        // sendReq only reports whether the request reached WeChat; the share's outcome arrives
        // later as a BaseResp.
        val sent = wxApi.sendReq(request)
        if (sent) {
            // Set only after a successful send, so a failed send keeps the previous target.
            pendingReportTarget = reportTarget
            return WeChatShareResult.Sent
        }
        return WeChatShareResult.SendFailed
    }

    /**
     * Returns false without an app id or consent, so callers treat the intent as unhandled.
     */
    fun handleIntent(context: Context, intent: Intent?, handler: IWXAPIEventHandler): Boolean {
        val appId = configuredAppId() ?: return false
        return ensureApi(context, appId)?.handleIntent(intent, handler) ?: false
    }

    fun onRequest(req: BaseReq?) {
        // 本应用当前只主动发起分享和打开外部小程序，不处理微信反向请求。
    }

    fun launchMiniProgram(
        context: Context,
        userName: String,
        path: String = "",
        miniProgramType: Int = WXLaunchMiniProgram.Req.MINIPTOGRAM_TYPE_RELEASE
    ): WeChatMiniProgramResult {
        val appId = configuredAppId() ?: return WeChatMiniProgramResult.MissingAppId
        // The app id check runs first, so MissingAppId wins when both values are absent.
        if (userName.isBlank()) return WeChatMiniProgramResult.MissingMiniProgramId
        val wxApi = ensureApi(context, appId) ?: return WeChatMiniProgramResult.SendFailed
        if (!wxApi.isWXAppInstalled) return WeChatMiniProgramResult.WeChatNotInstalled

        val request = WXLaunchMiniProgram.Req().apply {
            this.userName = userName.trim()
            this.path = path
            this.miniprogramType = miniProgramType
        }
        return if (wxApi.sendReq(request)) WeChatMiniProgramResult.Sent else WeChatMiniProgramResult.SendFailed
    }

    fun openWeComCustomerService(
        context: Context,
        corpId: String,
        customerServiceUrl: String
    ): WeComCustomerServiceResult {
        val cleanCorpId = corpId.trim()
        val cleanUrl = customerServiceUrl.trim()
        if (!isValidWeComCustomerServiceConfig(cleanCorpId, cleanUrl)) {
            return WeComCustomerServiceResult.MissingConfig
        }
        // Checked explicitly so missing consent yields PrivacyNotAccepted instead of the
        // SendFailed that ensureApi's null would give.
        if (!PrivacyConsentManager.hasConsent(context)) {
            return WeComCustomerServiceResult.PrivacyNotAccepted
        }
        val appId = configuredAppId() ?: return WeComCustomerServiceResult.MissingConfig
        val wxApi = ensureApi(context, appId) ?: return WeComCustomerServiceResult.SendFailed
        if (!wxApi.isWXAppInstalled) return WeComCustomerServiceResult.WeChatNotInstalled
        // Minimum WeChat API level that supports opening customer service chats
        if (wxApi.wxAppSupportAPI < 0x2800073A) return WeComCustomerServiceResult.UnsupportedVersion
        // Any exception while building or sending the request becomes false, and so SendFailed.
        val sent = runCatching {
            val request = WXOpenCustomerServiceChat.Req().apply {
                this.corpId = cleanCorpId
                this.url = cleanUrl
            }
            wxApi.sendReq(request)
        }.getOrDefault(false)
        return if (sent) {
            WeComCustomerServiceResult.Sent
        } else {
            WeComCustomerServiceResult.SendFailed
        }
    }

    fun isAlbumShareResponse(resp: BaseResp?): Boolean =
        resp?.transaction?.startsWith("album_webpage_") == true

    fun handleAlbumShareResponse(resp: BaseResp?): WeChatAlbumShareConfirmation? {
        // Null or non-album responses return null and leave pendingReportTarget untouched.
        if (resp == null || !isAlbumShareResponse(resp)) return null
        val target = pendingReportTarget
        // Cleared before the success check, so a cancelled or failed share also drops the target.
        pendingReportTarget = null
        if (!isSuccessfulAlbumShareResponse(resp.errCode, resp.transaction)) return null
        return WeChatAlbumShareConfirmation(target)
    }

    fun handleAiFamilyShareResponse(resp: BaseResp?): WeChatAiFamilyShareOutcome? {
        // Nothing is notified when aiFamilyShareOutcome returns null for the code and transaction.
        val outcome = aiFamilyShareOutcome(resp?.errCode, resp?.transaction) ?: return null
        WeChatAiFamilyShareEvents.notify(outcome)
        return outcome
    }

    /**
     * A null response and any code other than 0, -2 or -4 fall through to the generic failure
     * text.
     */
    fun responseToastText(resp: BaseResp?): String =
        when (resp?.errCode) {
            0 -> "分享成功"
            -2 -> "已取消分享"
            -4 -> "微信分享被拒绝"
            else -> "微信分享失败"
        }

    /**
     * Unrecognized codes embed the raw errCode in the text.
     */
    fun miniProgramResponseText(errCode: Int): String =
        when (errCode) {
            0 -> "小程序已打开"
            -2 -> "已取消打开小程序"
            -4 -> "没有打开该小程序的权限"
            else -> "打开小程序失败（errCode=$errCode）"
        }

    private fun ensureApi(context: Context, appId: String): IWXAPI? {
        if (!PrivacyConsentManager.hasConsent(context)) return null
        // The cached api is reused only if it was registered for the same app id. Otherwise a new
        // one is created on the application context, registered and cached, replacing the old
        // instance.
        return api?.takeIf { registeredAppId == appId } ?: WXAPIFactory.createWXAPI(
            context.applicationContext,
            appId,
            true
        ).also {
            it.registerApp(appId)
            api = it
            registeredAppId = appId
        }
    }

    /**
     * Returns the trimmed literal only when it starts with "wx"; null is treated everywhere as
     * missing configuration.
     */
    private fun configuredAppId(): String? =
        "wxYOUR_WECHAT_APP_ID".trim().takeIf { it.startsWith("wx") }

    /**
     * Runs on the IO dispatcher. A remote thumbnail is returned when it can be built; otherwise
     * the fallback resource is used.
     */
    suspend fun buildThumbnailData(
        context: Context,
        thumbnailUrl: String?,
        fallbackRes: Int
    ): ByteArray? = withContext(Dispatchers.IO) {
        // 远程缩略图优先使用，失败再回退本地图标。
        if (thumbnailUrl != null) {
            buildRemoteThumbnail(thumbnailUrl)?.let { return@withContext it }
        }
        buildThumbnail(context, fallbackRes)
    } ?: withContext(Dispatchers.IO) { buildThumbnail(context, fallbackRes) }
}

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
                "tid" to teamId.toString(),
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

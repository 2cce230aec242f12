/*
 * Shares URL handling among the WebView clients. isWebUrl decides which URLs stay inside the
 * WebView. openWebExternalLink turns other URLs into a browsable VIEW intent for another app, and
 * downloadWebFile queues downloads with DownloadManager. Every failure ends in a short toast
 * rather than an exception reaching the caller.
 */
package com.brinobex.elderly.general.ui.common

import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Environment
import android.webkit.CookieManager
import android.webkit.URLUtil

import com.blankj.utilcode.util.ToastUtils

import java.util.UUID

fun isWebUrl(url: String): Boolean {
    return runCatching {
        val parsed = Uri.parse(url)
        parsed.scheme?.lowercase() in setOf("http", "https") &&
            !parsed.host.isNullOrBlank()
    }.getOrDefault(false)
}

fun openWebExternalLink(
    context: Context,
    url: String,
    fallback: (String) -> Unit = {}
) {
    val parsed = Uri.parse(url)
    val scheme = parsed.scheme?.lowercase()
    // These schemes are never handed to other apps. A URL with no scheme, which gives null, is
    // also rejected here.
    if (scheme in setOf(null, "", "javascript", "file", "content", "data", "about", "blob")) {
        ToastUtils.showShort("暂不支持打开此链接")
        return
    }

    // This is set only when an intent: URL carries browser_fallback_url, and it is read only in
    // onFailure.
    var intentFallback: String? = null

    runCatching {
        val intent = if (parsed.scheme.equals("intent", ignoreCase = true)) {
            // An intent: URL is parsed into a full Intent. The fallback extra is copied out and
            // removed, so it is not passed on to the target app.
            Intent.parseUri(url, Intent.URI_INTENT_SCHEME).also {
                intentFallback = it.getStringExtra("browser_fallback_url")
                it.removeExtra("browser_fallback_url")
            }
        } else {
            Intent(Intent.ACTION_VIEW, parsed)
        }
        // A failed require throws inside runCatching, so a rejected data scheme ends in onFailure
        // just like a missing app, including a nested intent scheme.
        require(intent.data?.scheme?.lowercase() !in setOf(null, "javascript", "file", "content", "data", "intent"))
        // Strip anything that could target a specific or non-browsable component.
        intent.apply {
            action = Intent.ACTION_VIEW
            component = null
            selector = null
            // Resetting flags to 0 also drops any launch or URI-grant flags that an intent: URL
            // tried to set.
            flags = 0
            addCategory(Intent.CATEGORY_BROWSABLE)
        }
        // This throws ActivityNotFoundException when no app can handle the intent, which leads to
        // onFailure.
        context.startActivity(intent)
    }.onFailure {
        // On any failure, a web fallback URL from an intent: link is passed to fallback, which the
        // WebView clients load in a WebView. The toast appears only when there is no usable
        // fallback.
        intentFallback
            ?.takeIf(::isWebUrl)
            ?.let(fallback)
            ?: ToastUtils.showShort("未找到可以打开此链接的应用")
    }
}

fun downloadWebFile(
    context: Context,
    url: String,
    userAgent: String?,
    disposition: String?,
    mimeType: String?
) {
    if (!isWebUrl(url)) {
        ToastUtils.showShort("暂不支持此下载地址")
        return
    }

    runCatching {
        // The file name is guessed from the URL, Content-Disposition and MIME type, and characters
        // not allowed in file names become underscores, so "a:b.pdf" becomes "a_b.pdf".
        val fileName = URLUtil.guessFileName(url, disposition, mimeType)
            .replace(Regex("[\\\\/:*?\"<>|]"), "_")
        DownloadManager.Request(Uri.parse(url)).apply {
            setTitle(fileName)
            if (!mimeType.isNullOrBlank()) setMimeType(mimeType)
            if (userAgent != null) addRequestHeader("User-Agent", userAgent)
            // The WebView's cookies for this URL are forwarded, so a download that needs the
            // page's logged-in session gets the same cookies.
            CookieManager.getInstance().getCookie(url)
                ?.let { addRequestHeader("Cookie", it) }
            setNotificationVisibility(
                DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED
            )
            // A random UUID prefix keeps two downloads with the same name from overwriting each
            // other. Files go to the app's own external Downloads directory.
            setDestinationInExternalFilesDir(
                context,
                Environment.DIRECTORY_DOWNLOADS,
                "${UUID.randomUUID()}_$fileName"
            )
        }.let { request ->
            (context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager).enqueue(request)
        }
        ToastUtils.showShort("已开始下载，可在通知栏查看")
    }.onFailure {
        // Any exception while building or queueing the request, such as DownloadManager rejecting
        // it, ends here with a toast.
        ToastUtils.showShort("下载失败，请稍后重试")
    }
}

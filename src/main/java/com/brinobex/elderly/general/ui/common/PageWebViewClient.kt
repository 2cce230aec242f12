/*
 * Keeps a WebView's Compose page state in step with its loading. A page start clears errorState
 * and sets progressState to 0. A finish sets progress to 100 and copies the WebView title into
 * pageTitleState. A main-frame failure sets progress to 100 and puts a user-facing message in
 * errorState. An http or https URL with a host stays in the WebView, and any other main-frame URL
 * goes to openWebExternalLink, whose fallback loads a browser fallback URL back into the same
 * view.
 */
package com.brinobex.elderly.general.ui.common

import android.content.Context
import android.graphics.Bitmap
import android.net.http.SslError
import android.webkit.SslErrorHandler
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

internal class PageWebViewClient(
    private val errorState: MutableState<String?>,
    private val progressState: MutableIntState,
    private val pageTitleState: MutableState<String>,
    private val context: Context
) : WebViewClient() {

    override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
        // Clearing here drops an error left from the previous page as soon as a new load begins,
        // so the error never outlives the page that caused it.
        errorState.value = null
        progressState.intValue = 0
    }

    override fun onPageFinished(view: WebView?, url: String?) {
        progressState.intValue = 100
        // A null view gives an empty title rather than null, matching the non-null state type.
        pageTitleState.value = view?.title.orEmpty()
    }

    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
        // Sub-frames may only load web pages; other schemes are blocked silently.
        if (!request.isForMainFrame) {
            // Returning true cancels the load, so a sub-frame asking for a non-web scheme is
            // dropped without launching any external app.
            return !isWebUrl(request.url.toString())
        }
        val target = request.url.toString()
        // False lets the WebView load the web URL itself.
        if (isWebUrl(target)) return false
        openWebExternalLink(
            context = context,
            url = target,
            fallback = { fallbackUrl -> view.loadUrl(fallbackUrl) }
        )
        // True stops the WebView from trying the non-web URL it cannot render, since it was
        // already handed to openWebExternalLink.
        return true
    }

    @Suppress("OVERRIDE_DEPRECATION")
    override fun shouldOverrideUrlLoading(view: WebView, next: String): Boolean {
        // This older string-based entry point has no main-frame or sub-frame distinction, so every
        // non-web URL here is sent to openWebExternalLink.
        if (isWebUrl(next)) return false
        openWebExternalLink(
            context = context,
            url = next,
            fallback = { fallbackUrl -> view.loadUrl(fallbackUrl) }
        )
        return true
    }

    override fun onReceivedError(
        view: WebView?,
        request: WebResourceRequest?,
        failure: WebResourceError?
    ) {
        // Failures of sub-resources such as images or iframes are ignored, so one broken asset
        // does not replace the whole page with an error.
        if (request?.isForMainFrame == true) {
            progressState.intValue = 100
            errorState.value = "网页加载失败，请检查网络后重试"
        }
    }

    override fun onReceivedHttpError(
        view: WebView?,
        request: WebResourceRequest?,
        response: WebResourceResponse?
    ) {
        if (request?.isForMainFrame == true) {
            progressState.intValue = 100
            // The HTTP status code goes inside the parentheses, for example 404. A null response
            // shows a fixed placeholder instead of a number.
            errorState.value = "网页暂时无法访问（${response?.statusCode ?: "未知"}）"
        }
    }

    override fun onReceivedSslError(
        view: WebView?,
        handler: SslErrorHandler,
        failure: SslError?
    ) {
        // Cancelling refuses the certificate and stops the load. Unlike the other error callbacks,
        // this one reacts to any frame, not only the main frame.
        handler.cancel()
        progressState.intValue = 100
        errorState.value = "网页安全证书异常，已停止访问"
    }
}

/*
 * Cleans up the WebView's loose ends when the Compose effect is disposed. It answers a pending
 * file chooser with null, tells a shown fullscreen video that it is hidden, and destroys every
 * popup WebView still tracked before emptying the set.
 */
package com.brinobex.elderly.general.ui.common

import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.net.Uri

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

internal class WebViewDisposable(
    private val popupViews: MutableSet<WebView>,
    private val fileCallbackState: MutableState<ValueCallback<Array<Uri>>?>,
    private val videoCallbackState: MutableState<WebChromeClient.CustomViewCallback?>
) : DisposableEffectResult {
    override fun dispose() {
        // Answering with null lets the page's pending file input complete instead of waiting
        // forever.
        fileCallbackState.value?.onReceiveValue(null)
        fileCallbackState.value = null
        videoCallbackState.value?.onCustomViewHidden()
        popupViews.forEach(WebView::destroy)
        popupViews.clear()
    }
}

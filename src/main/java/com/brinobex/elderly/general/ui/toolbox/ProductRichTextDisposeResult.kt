/*
 * On dispose, detaches the AndroidImageBridge interface, stops loading and destroys the held
 * WebView, then clears the state so that later calls find null and do nothing.
 */
package com.brinobex.elderly.general.ui.toolbox

import android.webkit.WebView

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

internal class ProductRichTextDisposeResult(
    private val webView: MutableState<WebView?>,
) : DisposableEffectResult {
    override fun dispose() {
        webView.value?.removeJavascriptInterface("AndroidImageBridge")
        webView.value?.stopLoading()
        webView.value?.destroy()
        webView.value = null
    }
}

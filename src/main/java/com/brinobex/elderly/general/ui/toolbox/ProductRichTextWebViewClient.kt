/*
 * Clears the isLoading flag whenever the WebView reports a finished page, whatever the url or
 * outcome.
 */
package com.brinobex.elderly.general.ui.toolbox

import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.compose.runtime.MutableState

internal class ProductRichTextWebViewClient(
    private val isLoading: MutableState<Boolean>,
) : WebViewClient() {
    override fun onPageFinished(view: WebView?, url: String?) {
        isLoading.value = false
    }
}

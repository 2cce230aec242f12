/*
 * Handles the first navigation of a popup WebView made by WebChromeClientImpl.onCreateWindow. It
 * loads that URL in the main view or sends it out through openWebExternalLink. It then destroys
 * the popup and removes it from the popupViews set shared with WebViewDisposable.
 */
package com.brinobex.elderly.general.ui.common

import android.content.Context
import android.webkit.WebView
import android.webkit.WebViewClient

internal class PopupWebViewClient(
    private val view: WebView,
    private val context: Context,
    private val popupViews: MutableSet<WebView>
) : WebViewClient() {

    // The popup only captures the first navigation; it is then loaded in the main view and the popup is discarded.
    @Suppress("OVERRIDE_DEPRECATION")
    override fun shouldOverrideUrlLoading(child: WebView, next: String): Boolean {
        if (isWebUrl(next)) {
            view.loadUrl(next)
        } else {
            openWebExternalLink(context = context, url = next, fallback = view::loadUrl)
        }
        // Destruction is posted rather than done inline, so the popup is not torn down inside its
        // own callback. Removing it from the set first keeps WebViewDisposable from destroying it
        // a second time.
        child.post {
            popupViews.remove(child)
            child.destroy()
        }
        return true
    }
}

/*
 * Connects WebChromeClient callbacks to Compose state. Progress and title updates go into
 * progressState and pageTitleState. File chooser requests store the WebView's callback in
 * fileCallbackState before launching fileChooser. A fullscreen video view and its callback are
 * held in videoViewState and videoCallbackState. These callback states and popupViews are shared
 * with WebViewDisposable, which answers or destroys whatever is still pending when the screen is
 * disposed.
 */
package com.brinobex.elderly.general.ui.common

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Message
import android.view.View
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import com.blankj.utilcode.util.ToastUtils

internal class WebChromeClientImpl(
    private val progressState: MutableIntState,
    private val pageTitleState: MutableState<String>,
    private val fileCallbackState: MutableState<ValueCallback<Array<Uri>>?>,
    private val fileChooser: ManagedActivityResultLauncher<Intent, ActivityResult>,
    private val videoViewState: MutableState<View?>,
    private val videoCallbackState: MutableState<WebChromeClient.CustomViewCallback?>,
    private val context: Context,
    private val popupViews: MutableSet<WebView>
) : WebChromeClient() {

    override fun onProgressChanged(view: WebView?, newProgress: Int) {
        // The WebView reports newProgress from 0 to 100, which matches the 0 and 100 that
        // PageWebViewClient writes.
        progressState.intValue = newProgress
    }

    override fun onReceivedTitle(view: WebView?, title: String?) {
        pageTitleState.value = title.orEmpty()
    }

    override fun onShowFileChooser(
        view: WebView?,
        callback: ValueCallback<Array<Uri>>,
        params: FileChooserParams
    ): Boolean {
        // A pending chooser must always be answered before a new one replaces it.
        fileCallbackState.value?.onReceiveValue(null)
        // The callback is held until answered. If the screen goes away first, WebViewDisposable
        // answers it with null.
        fileCallbackState.value = callback
        try {
            fileChooser.launch(params.createIntent())
        } catch (e: Throwable) {
            fileCallbackState.value?.onReceiveValue(null)
            fileCallbackState.value = null
            ToastUtils.showShort("无法打开文件选择器")
        }
        // True tells the WebView the request was taken over, so every path above must end with the
        // callback being invoked.
        return true
    }

    override fun onShowCustomView(view: View, callback: CustomViewCallback) {
        // Only one custom view is shown at a time. A second request is dismissed at once through
        // its own callback, and the current video is left untouched.
        if (videoViewState.value != null) {
            callback.onCustomViewHidden()
            return
        }
        videoViewState.value = view
        videoCallbackState.value = callback
    }

    override fun onHideCustomView() {
        hideVideo(videoViewState, videoCallbackState)
    }

    override fun onCreateWindow(
        view: WebView,
        isDialog: Boolean,
        isUserGesture: Boolean,
        result: Message
    ): Boolean {
        // A popup opened by script without a user gesture is refused, and returning false means no
        // window is created.
        if (!isUserGesture) return false
        // The Message must carry a WebViewTransport. Otherwise no popup is created and false is
        // returned.
        val transport = result.obj as? WebView.WebViewTransport ?: return false
        val popup = WebView(context)
        // The popup is tracked before it is handed over, so WebViewDisposable destroys it if the
        // screen is disposed before the popup ever navigates.
        popupViews += popup
        popup.webViewClient = PopupWebViewClient(view, context, popupViews)
        transport.webView = popup
        // Sending the message gives the popup to the WebView. True confirms that a new window was
        // created.
        result.sendToTarget()
        return true
    }
}

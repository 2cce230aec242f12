/*
 * Shows one web page under a centred title bar. A non-blank url is loaded in a WebView; with no
 * url the given HTML content is shown instead. PageWebViewClient keeps web links inside the view,
 * hands other links to openWebExternalLink, and reports progress, the page title and main-frame
 * errors into the states read here. WebChromeClientImpl reports progress and title too, answers
 * file choosers through the activity-result launcher, opens popups, and hands a fullscreen video
 * view over, shown above the page until hidden; WebViewDisposable answers or destroys what is still
 * pending when the screen leaves. Both the bar's back arrow and the system back call onNavigateBack.
 */
package com.brinobex.elderly.general.ui.common

import android.view.View
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView

@Composable
fun WebViewScreen(
    title: String,
    url: String,
    htmlContent: String = "",
    onNavigateBack: () -> Unit,
) {
    val context = LocalContext.current
    val errorState = remember { mutableStateOf<String?>(null) }
    val progressState = remember { mutableIntStateOf(0) }
    val pageTitleState = remember { mutableStateOf("") }
    val fileCallbackState = remember { mutableStateOf<ValueCallback<Array<android.net.Uri>>?>(null) }
    val videoViewState = remember { mutableStateOf<View?>(null) }
    val videoCallbackState = remember { mutableStateOf<WebChromeClient.CustomViewCallback?>(null) }
    val popupViews = remember { mutableSetOf<WebView>() }
    val fileChooser = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        fileCallbackState.value?.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(result.resultCode, result.data))
        fileCallbackState.value = null
    }

    BackHandler(onBack = onNavigateBack)
    DisposableEffect(Unit) { WebViewDisposable(popupViews, fileCallbackState, videoCallbackState) }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.White)
            .windowInsetsPadding(WindowInsets.safeDrawing)
    ) {
        // A blank title falls back to the title the page itself reports once loaded.
        CenteredTitleTopBar(
            title = title.ifBlank { pageTitleState.value },
            onBackClick = onNavigateBack,
            titleColor = Color(0xFF1E1E1E),
            titleMaxLines = 1,
        )
        // PageWebViewClient sets 0 when a page starts and 100 when it finishes or fails.
        if (progressState.intValue < 100) {
            LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
        }
        Box(modifier = Modifier.weight(1f).fillMaxWidth()) {
            AndroidView(
                factory = { viewContext ->
                    WebView(viewContext).apply {
                        settings.javaScriptEnabled = true
                        settings.domStorageEnabled = true
                        webViewClient = PageWebViewClient(errorState, progressState, pageTitleState, context)
                        webChromeClient = WebChromeClientImpl(
                            progressState, pageTitleState, fileCallbackState, fileChooser,
                            videoViewState, videoCallbackState, context, popupViews,
                        )
                        if (url.isNotBlank()) {
                            loadUrl(url)
                        } else {
                            loadDataWithBaseURL(null, htmlContent, "text/html", "utf-8", null)
                        }
                    }
                },
                onRelease = { it.destroy() },
                modifier = Modifier.fillMaxSize(),
            )
            // A main-frame failure covers the broken page with the client's message.
            errorState.value?.let { message ->
                Box(
                    modifier = Modifier.fillMaxSize().background(Color.White),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(
                        text = message,
                        modifier = Modifier.padding(24.dp),
                        color = Color(0xFF666666),
                        fontSize = 16.sp,
                        textAlign = TextAlign.Center,
                    )
                }
            }
        }
    }
    // A fullscreen video covers the page; back leaves the video first.
    videoViewState.value?.let { video ->
        BackHandler { hideVideo(videoViewState, videoCallbackState) }
        AndroidView(factory = { video }, modifier = Modifier.fillMaxSize().background(Color.Black))
    }
}

/** Takes the fullscreen video view down and tells the page it is hidden. */
internal fun hideVideo(
    videoViewState: MutableState<View?>,
    videoCallbackState: MutableState<WebChromeClient.CustomViewCallback?>,
) {
    val callback = videoCallbackState.value
    videoViewState.value = null
    videoCallbackState.value = null
    callback?.onCustomViewHidden()
}

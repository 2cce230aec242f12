/*
 * Builds the composable screens that the navigation graph shows for the AI family avatar page, the
 * login page and the in-app WebView pages. Each entry reads its route arguments from the back
 * stack entry and hands navigation callbacks to the screen. The avatar entry also runs a WeChat
 * share: tapping share records the current event version as a baseline and starts the share. A
 * later event with a higher version ends the run. If that share succeeded, the page closes only
 * while its lifecycle is RESUMED.
 */
package com.brinobex.elderly.general.nav

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.navigation.NavArgumentBuilder
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import com.blankj.utilcode.util.ToastUtils
import com.brinobex.elderly.general.R
import com.brinobex.elderly.general.share.WeChatAiFamilyShareEvents
import com.brinobex.elderly.general.ui.aifamily.logic.loadAiFamilyShareIdentity
import com.brinobex.elderly.general.ui.aifamily.view.AiFamilyAvatarRoute
import com.brinobex.elderly.general.ui.common.WebViewScreen
import com.brinobex.elderly.general.ui.home.LoginWelcomeCoordinator
import com.brinobex.elderly.general.ui.login.LoginRoute
import kotlinx.coroutines.launch

/**
 * Renders the avatar page and coordinates its share state. The shareRunning, shareVersion and
 * shareReady flags are kept with rememberSaveable, so a share that is in progress survives
 * recreation of the composition.
 */
@Composable
private fun AnimatedContentScope.aiFamilyAvatarEntry(
    controller: NavHostController,
    entry: NavBackStackEntry,
    onClose: () -> Unit,
) {
    val context = LocalContext.current
    val openCustomerService = rememberAiFamilyCustomerServiceLauncher()
    val scope = rememberCoroutineScope()
    var shareRunning by rememberSaveable { mutableStateOf(false) }
    var shareVersion by rememberSaveable { mutableLongStateOf(0L) }
    var shareReady by rememberSaveable { mutableStateOf(false) }
    val shareEvent by WeChatAiFamilyShareEvents.event.collectAsState()
    val lifecycleOwner = LocalLifecycleOwner.current

    // Runs again each time the shared event flow emits a different value.
    LaunchedEffect(shareEvent) {
        val event = shareEvent ?: return@LaunchedEffect
        // 仅处理分享进行中收到的新回调，避免旧事件穿透。
        if (event.version <= shareVersion || !shareRunning) return@LaunchedEffect
        // Storing the handled version means a re-delivered event with the same version fails the
        // check above.
        shareVersion = event.version
        shareRunning = false
        // A failed share only re-enables the button. It does not close the page.
        shareReady = event.success
    }

    // The close runs only if the lifecycle is RESUMED when this effect starts. The effect restarts
    // only when shareReady or the lifecycle owner changes.
    LaunchedEffect(shareReady, lifecycleOwner) {
        if (shareReady && lifecycleOwner.lifecycle.currentState == Lifecycle.State.RESUMED) {
            shareReady = false
            onClose()
        }
    }

    // A missing videoUrl argument becomes an empty string.
    val videoUrl = entry.arguments?.getString("videoUrl").orEmpty()
    AiFamilyAvatarRoute(
        videoUrl = videoUrl,
        onBackClick = { controller.popBackStack() },
        onClose = onClose,
        onPreviousStep = {
            controller.popBackStack("ai_family_appearance/{relation}", inclusive = false)
        },
        onContactCustomerService = openCustomerService,
        onShareClick = {
            if (!shareRunning) {
                val identity = loadAiFamilyShareIdentity()
                if (identity == null) {
                    ToastUtils.showShort(R.string.afb_msg_share_identity_missing)
                } else {
                    // Sets the baseline. For example, if the last event has version 3, only
                    // version 4 or higher can end this share. With no prior event, the baseline is
                    // 0.
                    shareVersion = WeChatAiFamilyShareEvents.event.value?.version ?: 0L
                    shareRunning = true
                    scope.launch {
                        // The lambda clears shareRunning, which re-enables sharing whenever
                        // runAiFamilyShare invokes it.
                        runAiFamilyShare(context, identity) { shareRunning = false }
                    }
                }
            }
        },
        shareEnabled = !shareRunning,
    )
}

/** 渲染登录页入口，并连接登录成功和协议读取回调。 */
@Composable
private fun AnimatedContentScope.loginEntry(controller: NavHostController, entry: NavBackStackEntry) {
    LoginRoute(
        onLoginSuccess = { isNewAccount ->
            LoginWelcomeCoordinator.request()
            controller.navigate(if (isNewAccount) "ai_family_guide" else "home") {
                // Removing login from the back stack stops Back from returning to the login page
                // after a successful login.
                popUpTo("login") { inclusive = true }
                launchSingleTop = true
            }
            if (isNewAccount) {
                // Sets the flag on whichever entry is current right after navigate, which is the
                // entry new accounts are sent to.
                controller.currentBackStackEntry
                    ?.savedStateHandle
                    ?.set("umeng_ai_family_login_flow", true)
            } else {
                controller.markLoginHome("direct_login")
            }
        },
        onProtocolClick = { title, url, content ->
            val route = if (url.isNotBlank()) {
                // A non-blank URL wins over the inline content.
                WebViewRoute.create(title, url)
            } else {
                // 无 URL 时直接传递正文内容。
                WebViewRoute.createContent(title, content)
            }
            controller.navigate(route)
        }
    )
}

/** 将 NavArgument 设为字符串类型。 */
private fun NavArgumentBuilder.stringArgType() {
    type = NavType.StringType
}

/** 渲染内置 WebView 页面，接收标题和 URL 路由参数。 */
@Composable
private fun AnimatedContentScope.webViewEntry(controller: NavHostController, backStackEntry: NavBackStackEntry) {
    // Missing title or url arguments become empty strings before they reach WebViewScreen.
    val title = backStackEntry.arguments?.getString("title").orEmpty()
    val url = backStackEntry.arguments?.getString("url").orEmpty()
    WebViewScreen(
        title = title,
        url = url,
        onNavigateBack = {
            controller.popBackStack()
        }
    )
}

/** 渲染本地HTML内容页，正文按 contentId 从 WebViewContentStore 读取。 */
@Composable
private fun AnimatedContentScope.webViewContentEntry(
    controller: NavHostController,
    backStackEntry: NavBackStackEntry,
) {
    // A missing contentId becomes an empty string, which is still passed to the store lookup.
    val contentId = backStackEntry.arguments?.getString("contentId").orEmpty()
    val title = backStackEntry.arguments?.getString("title").orEmpty()
    WebViewScreen(
        title = title,
        url = "",
        htmlContent = WebViewContentStore.get(contentId),
        onNavigateBack = {
            controller.popBackStack()
        }
    )
}
